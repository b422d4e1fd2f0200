/*
 * Maps a ticker response for one symbol into a MarketSummaryItem and emits it as a pair with a
 * null error. When the response is missing or the request failed, it emits a null item with a
 * GenericError instead. The repository, the market type and the base and quote assets come from
 * the TickerSubscribe that created it. Errors are not passed on as onError: onError, and a
 * response handled here, each emit one pair and then completion.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.common.domain.model.NoProxyAvailableException;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCTickerResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscriber;

class TickerSubscriber extends Subscriber<BNCTickerResponse> {
    private final Subscriber<? super Pair<MarketSummaryItem, GenericError>> subscriber;
    private final String symbol;
    /**
     * Source of the repository, marketType and the base and quote assets used to build the item.
     */
    private final TickerSubscribe tickerSubscribe;

    TickerSubscriber(
            TickerSubscribe tickerSubscribe,
            Subscriber<? super Pair<MarketSummaryItem, GenericError>> subscriber,
            String symbol) {
        this.tickerSubscribe = tickerSubscribe;
        this.subscriber = subscriber;
        this.symbol = symbol;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        GenericError genericError = new GenericError();
        // Error codes: NoProxyAvailableException gives ERROR_CODE_5000 with the
        // servers-unavailable text. HTTP 429 and 418 share the too-many-requests text with the
        // status appended, as in "(429)". 503 gives the unavailable text, and other HTTP statuses
        // give ERROR_CODE_0000 with no message. Any other throwable keeps the plain GenericError.
        if (e instanceof NoProxyAvailableException) {
            genericError = new GenericError("ERROR_CODE_5000");
            genericError.setMessage(OrdersRepository.getContext(tickerSubscribe.repository)
                    .getString(R.string.servers_not_available_error_text));
        } else if (e instanceof HttpException) {
            HttpException httpException = (HttpException) e;
            if (httpException.code() != 200) {
                if (httpException.code() == 429) {
                    genericError = new GenericError("ERROR_CODE_0429");
                    genericError.setMessage(OrdersRepository.getContext(tickerSubscribe.repository)
                            .getString(R.string.too_many_api_requests_error_text) + "(429)");
                } else if (httpException.code() == 418) {
                    genericError = new GenericError("ERROR_CODE_0418");
                    genericError.setMessage(OrdersRepository.getContext(tickerSubscribe.repository)
                            .getString(R.string.too_many_api_requests_error_text) + "(418)");
                } else if (httpException.code() == 503) {
                    genericError = new GenericError("ERROR_CODE_0503");
                    genericError.setMessage(OrdersRepository.getContext(tickerSubscribe.repository)
                            .getString(R.string.unavailable_api_requests_error_text));
                } else {
                    genericError = new GenericError("ERROR_CODE_0000");
                }
            }
        }
        subscriber.onNext(new Pair<>(null, genericError));
        subscriber.onCompleted();
    }

    @Override
    public void onNext(BNCTickerResponse tickerResponse) {
        handleTicker(tickerResponse);
    }


    public void handleTicker(BNCTickerResponse tickerResponse) {
        // Prices and volumes arrive as strings and go through Double.valueOf, so an unparsable
        // value throws NumberFormatException out of onNext before anything is emitted.
        MarketSummaryItem currencyTypes = null;
        GenericError genericError;
        if (tickerResponse != null) {
            currencyTypes = new MarketSummaryItem();
            // The exchange info comes from the repository for this market type and the raw symbol
            // string.
            currencyTypes.setInfoItem(tickerSubscribe.repository
                    .getExchangeInfo(symbol, tickerSubscribe.marketType));
            // The market name is set to the quote asset, the same value as the quote currency
            // below.
            currencyTypes.setMarketName(tickerSubscribe.quoteAsset);
            currencyTypes.setHigh(Double.valueOf(tickerResponse.getHighPrice()));
            currencyTypes.setLow(Double.valueOf(tickerResponse.getLowPrice()));
            currencyTypes.setVolume(Double.valueOf(tickerResponse.getVolume()));
            currencyTypes.setLast(Double.valueOf(tickerResponse.getLastPrice()));
            currencyTypes.setBaseVolume(Double.valueOf(tickerResponse.getQuoteVolume()));
            // Fields the ticker does not supply get fixed values: an empty timestamp and
            // description, zero open buy and sell orders and a zero bid.
            currencyTypes.setTimestamp("");
            currencyTypes.setOpenBuyOrders(0);
            currencyTypes.setOpenSellOrders(0);
            // The price change is last minus open: a last price of 105.5 and an open price of 100
            // give 5.5.
            currencyTypes.setPriceChange(Double.valueOf(tickerResponse.getLastPrice())
                    - Double.valueOf(tickerResponse.getOpenPrice()));
            currencyTypes.setDescription("");
            currencyTypes.setBaseCurrency(tickerSubscribe.baseAsset);
            currencyTypes.setQuoteCurrency(tickerSubscribe.quoteAsset);
            currencyTypes.setBid(0D);
            // PrevDay takes the previous close price from the ticker.
            currencyTypes.setPrevDay(Double.valueOf(tickerResponse.getPrevClosePrice()));
            genericError = null;
        } else {
            genericError = new GenericError();
        }
        subscriber.onNext(new Pair<>(currencyTypes, genericError));
        subscriber.onCompleted();
    }
}
