/*
 * Turns the 24-hour ticker list of a coin-margined futures market into a MarketSummaryItem for the
 * subscriber that TickerSubscribe received. Both outcomes reach that subscriber through onNext as
 * a Pair of summary and GenericError, then onCompleted, so the downstream never receives onError
 * from here. Asset names, market type and the repository used for exchange info and localized
 * messages are read from the owning TickerSubscribe.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.common.domain.model.NoProxyAvailableException;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCTickerResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;

import java.util.ArrayList;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscriber;

class FuturesTickerCallback extends Subscriber {
    final TickerSubscribe owner;
    final Subscriber subscriber;
    /**
     * The symbol already built for the request URL, reused so exchange info is looked up for the
     * same instrument.
     */
    final String symbol;

    FuturesTickerCallback(TickerSubscribe owner, Subscriber subscriber, String symbolInfo) {
        this.owner = owner;
        this.subscriber = subscriber;
        this.symbol = symbolInfo;
    }

    /**
     * Left empty because the downstream subscriber is completed from onNext or onError instead.
     */
    @Override
    public void onCompleted() { }

    @Override
    public void onError(Throwable e) {
        // This default error is kept when the throwable is neither a proxy failure nor an
        // HttpException, or is an HttpException with code 200.
        GenericError error = new GenericError();

        if (e instanceof NoProxyAvailableException) {
            error = new GenericError("ERROR_CODE_5000");
            error.setMessage(OrdersRepository.getContext(owner.repository).getString(R.string.servers_not_available_error_text));

        } else if (e instanceof HttpException) {
            HttpException error1 = (HttpException) e;

            // Status mapping: 429 gives ERROR_CODE_0429 with the rate-limit text plus "(429)", 418
            // the same text plus "(418)", 503 the unavailable text, and any other code, such as
            // 404, gives ERROR_CODE_0000 with no message.
            if (error1.code() != 200) {
                if (error1.code() == 429) {
                    error = new GenericError("ERROR_CODE_0429");
                    error.setMessage(OrdersRepository.getContext(owner.repository)
                            .getString(R.string.too_many_api_requests_error_text) + "(429)");

                } else if (error1.code() == 418) {
                    error = new GenericError("ERROR_CODE_0418");
                    error.setMessage(OrdersRepository.getContext(owner.repository)
                            .getString(R.string.too_many_api_requests_error_text) + "(418)");

                } else if (error1.code() == 503) {
                    error = new GenericError("ERROR_CODE_0503");
                    error.setMessage(OrdersRepository.getContext(owner.repository)
                            .getString(R.string.unavailable_api_requests_error_text));
                } else {
                    error = new GenericError("ERROR_CODE_0000");
                }
            }
        }

        // The failure travels as a value with a null summary, so callers must check the Pair's
        // second element.
        subscriber.onNext(new Pair(null, error));
        subscriber.onCompleted();
    }

    @Override
    public void onNext(Object obj) {
        // Only the first entry of the list is used.
        ArrayList<BNCTickerResponse> response = (ArrayList<BNCTickerResponse>) obj;
        MarketSummaryItem marketSummary = null;
        GenericError error = null;

        // A null or empty list yields a null summary paired with a plain GenericError.
        if (response != null && response.size() > 0) {
            BNCTickerResponse bncItem = response.get(0);

            marketSummary = new MarketSummaryItem();
            // Exchange info is looked up by symbol and market type, whereas the spot callback uses
            // the two asset names.
            marketSummary.setInfoItem(owner.repository.getExchangeInfo(symbol, owner.marketType));
            marketSummary.setMarketName(owner.quoteAsset);
            marketSummary.setHigh(Double.valueOf(bncItem.getHighPrice()));
            marketSummary.setLow(Double.valueOf(bncItem.getLowPrice()));
            marketSummary.setVolume(Double.valueOf(bncItem.getVolume()));
            marketSummary.setLast(Double.valueOf(bncItem.getLastPrice()));
            marketSummary.setBaseVolume(Double.valueOf(bncItem.getBaseVolume()));
            marketSummary.setTimestamp("");
            marketSummary.setOpenBuyOrders(0);
            marketSummary.setOpenSellOrders(0);
            // Previous price is rebuilt as last price minus the absolute change; last 100 and
            // change 5 give 95.
            marketSummary.setPrevDay(Double.valueOf(bncItem.getLastPrice()) - Double.valueOf(bncItem.getPriceChange()));
            marketSummary.setCreated("");
            marketSummary.setCurrency(owner.baseAsset);
            marketSummary.setCurrencyLong(owner.baseAsset);
            marketSummary.setFiatValue(0.0);
            // The percent change is taken as reported, not computed; a null or unparsable number
            // field makes Double.valueOf throw out of onNext.
            marketSummary.setPriceIncrement(Double.valueOf(bncItem.getPriceChangePercent()));

        } else {
            error = new GenericError();
        }

        subscriber.onNext(new Pair(marketSummary, error));
        subscriber.onCompleted();
    }
}
