/*
 * Timer task that re-runs the balance fetch of a SpotBalanceCallback's owner for that callback's
 * own subscriber, one second after an unauthenticated error.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import java.util.TimerTask;

class DelayedRetryTask extends TimerTask {
    final SpotBalanceCallback callback;

    DelayedRetryTask(SpotBalanceCallback callback){
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.owner.fetchCurrencyBalance(callback.subscriber);
    }
}
