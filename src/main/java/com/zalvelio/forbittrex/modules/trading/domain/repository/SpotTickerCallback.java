/*
 * Turns a spot 24-hour ticker response into a MarketSummaryItem for the subscriber that
 * TickerSubscribe received. Asset names, market type and the repository come from the owning
 * TickerSubscribe. Success and failure both reach the subscriber through onNext as a Pair of
 * summary and GenericError, followed by onCompleted, so downstream code never receives onError
 * from here. Unlike the futures callback, it fills bid and ask and computes the percent change
 * itself from the opening price.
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

class SpotTickerCallback extends Subscriber {
    final TickerSubscribe owner;
    final Subscriber subscriber;

    SpotTickerCallback(TickerSubscribe owner, Subscriber subscriber){
        this.owner = owner;
        this.subscriber = subscriber;
    }

    @Override
    public void onCompleted() {}

    @Override
    public void onError(Throwable e) {
        // This default error is kept for non-HTTP throwables other than proxy failures, and for an
        // HttpException with code 200.
        GenericError error = new GenericError();

        if (e instanceof NoProxyAvailableException) {
            error = new GenericError("ERROR_CODE_5000");
            error.setMessage(OrdersRepository.getContext(owner.repository).getString(R.string.servers_not_available_error_text));

        } else if (e instanceof HttpException) {
            HttpException error1 = (HttpException) e;

            // 429 and 418 become rate-limit errors with the code appended to the message, 503
            // becomes the unavailable error, and any other code becomes ERROR_CODE_0000.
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

        // The failure is emitted with a null summary, so callers must check the Pair's second
        // element.
        subscriber.onNext(new Pair(null, error));
        subscriber.onCompleted();
    }

    @Override
    public void onNext(Object obj) {
        // The spot endpoint returns a single ticker object, not a list.
        BNCTickerResponse bncItem = (BNCTickerResponse) obj;
        MarketSummaryItem marketSummary = null;
        GenericError error = null;

        // A null ticker yields a null summary with a plain GenericError; a null or unparsable
        // numeric field makes Double.valueOf throw out of onNext.
        if (bncItem != null) {

            marketSummary = new MarketSummaryItem();
            // Exchange info is looked up by the two asset names and market type rather than by a
            // symbol.
            marketSummary.setInfoItem(owner.repository.getExchangeInfo(owner.baseAsset, owner.quoteAsset, owner.marketType));
            marketSummary.setMarketName(owner.quoteAsset);
            marketSummary.setHigh(Double.valueOf(bncItem.getHighPrice()));
            marketSummary.setLow(Double.valueOf(bncItem.getLowPrice()));
            marketSummary.setVolume(Double.valueOf(bncItem.getVolume()));
            marketSummary.setLast(Double.valueOf(bncItem.getLastPrice()));
            // Base volume is filled from the quote volume field.
            marketSummary.setBaseVolume(Double.valueOf(bncItem.getQuoteVolume()));
            marketSummary.setTimestamp("");
            marketSummary.setBid(Double.valueOf(bncItem.getBidPrice()));
            marketSummary.setAsk(Double.valueOf(bncItem.getAskPrice()));
            marketSummary.setOpenBuyOrders(0);
            marketSummary.setOpenSellOrders(0);
            // The opening price stands in as the previous-day value and feeds the percent change
            // below.
            marketSummary.setPrevDay(Double.valueOf(bncItem.getOpenPrice()));
            marketSummary.setCreated("");
            marketSummary.setCurrency(owner.baseAsset);
            marketSummary.setCurrencyLong(owner.baseAsset);
            marketSummary.setFiatValue((double) 0);

            // Percentage change of the last price against the opening price
            double res = (marketSummary.getPrevDay() > 0) ? ((marketSummary.getLast() / marketSummary.getPrevDay() - 1) * 100) : 0;

            // Last 110 and open 100 give (1.1 - 1) * 100 = 10; an open of 0 gives 0; a NaN result,
            // as from a last price parsed as NaN, leaves the increment unset.
            if (!Double.isNaN(res)) {
                marketSummary.setPriceIncrement(res);
            }

        } else {
            error = new GenericError();
        }

        subscriber.onNext(new Pair(marketSummary, error));
        subscriber.onCompleted();
    }
}
