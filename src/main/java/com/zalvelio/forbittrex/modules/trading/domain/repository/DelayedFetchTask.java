/*
 * Timer task that, when fired, re-runs the owner's currency balance fetch for the stored
 * subscriber, so a balance request can be repeated later.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import java.util.TimerTask;

import rx.Subscriber;

class DelayedFetchTask extends TimerTask {
    final CurrencyBalanceOnSubscribe owner;
    final Subscriber subscriber;

    DelayedFetchTask(CurrencyBalanceOnSubscribe owner, Subscriber sub){
        this.owner = owner;
        this.subscriber = sub;
    }

    @Override
    public void run() {
        owner.fetchCurrencyBalance(subscriber);
    }
}
