/*
 * Turns the position risk list requested by LeverageFetch into a single LeverageItem for the
 * fetch's currency pair, and emits it as a Pair with an optional GenericError before completing.
 * When an entry for the pair is found, its leverage and margin type are used. When none is found,
 * a default of 20x CROSS is used. Errors go downstream through onError after a server time sync
 * when Binance rejects the request timestamp.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCMarginPositionResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.LeverageItem;

import java.util.ArrayList;

import org.json.JSONObject;

import rx.Subscriber;

class PositionsCallback extends Subscriber<ArrayList<BNCMarginPositionResponse>> {

    final LeverageFetch leverageFetch;
    final Subscriber subscriber;
    final String marketType;

    PositionsCallback(LeverageFetch leverageFetchArg, Subscriber subscriberArg, String marketTypeArg) {
        this.leverageFetch = leverageFetchArg;
        this.subscriber = subscriberArg;
        this.marketType = marketTypeArg;
    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(Throwable e) {
        // Reading the error body can fail. Such failures are ignored so the original error is
        // still forwarded.
        try {
            if (e instanceof retrofit2.adapter.rxjava.HttpException) {
                retrofit2.adapter.rxjava.HttpException httpException = (retrofit2.adapter.rxjava.HttpException) e;

                JSONObject errorJson = new JSONObject(httpException.response().errorBody().string());

                // This starts a server time sync for later requests, and the failed request is not
                // retried.
                if (errorJson.getString("msg").contains("Timestamp for this request is outside")) {
                    leverageFetch.repository.syncServerTime();
                }
            }
        } catch (Exception ex) {

        }


        // onError is forwarded unchanged, and this subscriber does not emit a result Pair.
        subscriber.onError(e);
        subscriber.onCompleted();
    }

    @Override
    public void onNext(ArrayList<BNCMarginPositionResponse> leverageItems) {
        handlePositions(leverageItems);
    }

    public void handlePositions(ArrayList<BNCMarginPositionResponse> leverageItems) {
        GenericError genericError = null;

        ArrayList<LeverageItem> listAllPositions = new ArrayList<>();

        // The default symbol joins base and quote, for example "BTC" + "USDT" gives "BTCUSDT".
        // Both futures market types replace it with buildFuturesSymbol, which receives the quote
        // currency first.
        String symbol = leverageFetch.baseCurrency + leverageFetch.quoteCurrency;

        if (marketType.equalsIgnoreCase("FUTURES")) {
            symbol = leverageFetch.repository.buildFuturesSymbol(leverageFetch.quoteCurrency, leverageFetch.baseCurrency);
        } else if (marketType.equalsIgnoreCase("FUT_COIN_M")) {
            symbol = leverageFetch.repository.buildFuturesSymbol(leverageFetch.quoteCurrency, leverageFetch.baseCurrency);
        }

        LeverageItem leverageItemSelected = new LeverageItem();

        if (leverageItems != null) {
            boolean found = false;
            // The loop does not stop at a match, so the last matching entry wins. An entry that
            // throws, for example because its symbol is null or its leverage cannot be parsed, is
            // skipped.
            for (BNCMarginPositionResponse mpr : leverageItems) {
                try {
                    if (mpr.getSymbol().equalsIgnoreCase(symbol)) {
                        leverageItemSelected.setLeverage(Double.valueOf(mpr.getLeverage()));
                        // The margin type is normalized to upper case ISOLATED or CROSS. Null or
                        // any other value becomes an empty string.
                        if (mpr.getMarginType() != null && mpr.getMarginType().equalsIgnoreCase("isolated")) {
                            leverageItemSelected.setMarginType("ISOLATED");
                        } else if (mpr.getMarginType() != null && mpr.getMarginType().equalsIgnoreCase("cross")) {
                            leverageItemSelected.setMarginType("CROSS");
                        } else {
                            leverageItemSelected.setMarginType("");
                        }
                        found = true;
                    }

                } catch (Exception e) {
                }
            }

            // Defaults when the symbol has no position entry
            if (!found) {
                // The same defaults apply when the list is empty.
                leverageItemSelected.setLeverage(20.0);
                leverageItemSelected.setMarginType("CROSS");
            }
            subscriber.onNext(new Pair(leverageItemSelected, null));
            subscriber.onCompleted();
            return;
        } else {
            // A null list yields an empty LeverageItem paired with a GenericError that has no
            // message, so the caller sees a failure instead of the 20x default.
            genericError = new GenericError();
        }

        subscriber.onNext(new Pair(leverageItemSelected, genericError));
        subscriber.onCompleted();
    }
}
