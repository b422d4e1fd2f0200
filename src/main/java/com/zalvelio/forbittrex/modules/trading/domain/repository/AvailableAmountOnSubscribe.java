/*
 * Produces one "Available Amount" partial result for a trading pair and account when subscribed. A
 * positive balance already stored in AppSettings2 for the symbol and account index is returned at
 * once. Otherwise it calls OrdersRepository.buildRequest on the io scheduler and observes on the
 * Android main thread. The response goes to FuturesAvailableAmountSubscriber for the FUTURES and
 * FUT_COIN_M market types and to PlaceOrderSubscriber for any other type. Those subscribers read
 * the fields here through their parent reference, so the fields stay fixed for the whole
 * subscription.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradePartialResult;

import settings.AppSettings2;
import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

class AvailableAmountOnSubscribe implements Observable.OnSubscribe
{
    final BrokerRepository broker;
    final String symbol;
    final int accountIndex;
    final String marketType;
    final String baseAsset;
    final String quoteAsset;
    final String apiKey;
    final String apiSecret;
    final String stopValue;
    final String extraValue;
    /**
     * Read only by FuturesAvailableAmountSubscriber in dual-side mode, where it is parsed with
     * Double.valueOf, so it must hold a number on that path.
     */
    final String amountMultiplier;
    /**
     * Chooses the asset order for non-futures markets only; futures markets ignore it.
     */
    final boolean reversed;

    AvailableAmountOnSubscribe(BrokerRepository broker, String symbol, int accountIndex, String marketType, String baseAsset, String quoteAsset,
                          String apiKey, String apiSecret, String stopValue, String extraValue,
                          String amountMultiplier, boolean reversed)
    {
        this.broker = broker;
        this.symbol = symbol;
        this.accountIndex = accountIndex;
        this.marketType = marketType;
        this.baseAsset = baseAsset;
        this.quoteAsset = quoteAsset;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.stopValue = stopValue;
        this.extraValue = extraValue;
        this.amountMultiplier = amountMultiplier;
        this.reversed = reversed;
    }

    @Override
    public void call(Object o)
    {
        fetchAvailableAmount((Subscriber) o);
    }

    public void fetchAvailableAmount(Subscriber subscriber)
    {
        // Use the stored available balance when it is positive
        if (symbol != null && !symbol.isEmpty()) {
            String available = AppSettings2.getInstance(BrokerRepository.getContext(broker)).getAvailableBalance(symbol, accountIndex);
            double amount = 0;
            // A null or unparsable stored value leaves amount at 0. A stored value of 0 or below
            // also fails the next check, so every such case falls through to the remote lookup.
            try { amount = Double.valueOf(available); } catch (Exception e) {};
            if (amount > 0) {
                BrokerTradePartialResult partial = new BrokerTradePartialResult();
                partial.setName("Available Amount");
                partial.setAmount(amount);
                subscriber.onNext(partial);
                // Completing and returning here means no balance request is built when the stored
                // value is usable.
                subscriber.onCompleted();
                return;
            }
        }
        // buildRequest signs the balance request with the account's API key and secret. marketType must be non-null here. Both checks ignore case.
        if (marketType.equalsIgnoreCase("FUTURES") || marketType.equalsIgnoreCase("FUT_COIN_M")) {
            String tempBase = baseAsset;
            String tempQuote = quoteAsset;
            // FUT_COIN_M swaps the pair before the request. For example, base BTC and quote USD
            // are sent as USD, BTC, while FUTURES keeps BTC, USD.
            if (marketType.equalsIgnoreCase("FUT_COIN_M")) {
                tempBase = quoteAsset;
                tempQuote = baseAsset;
            }
            OrdersRepository.getInstance(BrokerRepository.getContext(broker)).buildRequest(tempBase, tempQuote, marketType, apiKey, apiSecret, stopValue, extraValue, accountIndex)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new FuturesAvailableAmountSubscriber(this, subscriber));
        }
        else {
            // When reversed is true the pair is sent as base, quote; when false as quote, base.
            // For example, base ETH and quote USDT with reversed false are sent as USDT, ETH.
            String tempBase = reversed ? baseAsset : quoteAsset;
            String tempQuote = reversed ? quoteAsset : baseAsset;
            OrdersRepository.getInstance(BrokerRepository.getContext(broker)).buildRequest(tempBase, tempQuote, marketType, apiKey, apiSecret, stopValue, extraValue, accountIndex)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new PlaceOrderSubscriber(this, subscriber));
        }
    }
}
