/*
 * Extracts one asset's spot balance for the subscriber given by CurrencyBalanceOnSubscribe. onNext
 * finds the owner's base asset in the balance list, optionally caches it with its fetch time under
 * cacheKey, clears cacheKey from pending updates and emits a Pair of balance and error, then
 * onCompleted. onError maps the failure to a GenericError and resyncs server time on a timestamp
 * rejection. When the repository is not authenticated, it schedules a refetch through
 * DelayedRetryTask after one second instead of reporting; otherwise it clears the pending key and
 * emits the error as a value.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.common.domain.model.NoProxyAvailableException;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceResponse;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscriber;

class SpotBalanceCallback extends Subscriber {
    final CurrencyBalanceOnSubscribe owner;
    final Subscriber subscriber;
    final String cacheKey;
    /**
     * When true, the balance is emitted without being written to the repository cache.
     */
    final boolean skipCache;

    SpotBalanceCallback(CurrencyBalanceOnSubscribe owner, Subscriber subscriber, String cacheKey, boolean skipCache){
        this.owner = owner;
        this.subscriber = subscriber;
        this.cacheKey = cacheKey;
        this.skipCache = skipCache;
    }

    @Override
    public void onCompleted() {}

    @Override
    public void onError(Throwable e) {
        // This default error is kept for throwables that are neither proxy nor HTTP failures, and
        // for an HttpException with code 200.
        GenericError error = new GenericError();

        if (e instanceof NoProxyAvailableException) {
            error = new GenericError("ERROR_CODE_5000");
            error.setMessage(OrdersRepository.getContext(owner.repository).getString(R.string.servers_not_available_error_text));

        } else if (e instanceof HttpException) {
            HttpException error1 = (HttpException) e;

            // Code 429 becomes ERROR_CODE_0429 with "(429)" appended, 418 becomes ERROR_CODE_0418,
            // 503 becomes ERROR_CODE_0503, and other codes become ERROR_CODE_0000 without a
            // message.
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

            // Resynchronise the clock when the server rejects the request timestamp
            try {
                // Missing bodies or JSON without "msg" throw here and are ignored.
                JSONObject json = new JSONObject(error1.response().errorBody().string());

                if (json.getString("msg").contains("Timestamp for this request is outside")) {
                    owner.repository.syncServerTime();
                }
            } catch (Exception e1) {}
        }

        // Unauthenticated failures are retried instead of reported; the error built above is
        // dropped, and cacheKey is not removed on this path.
        if (!OrdersRepository.isAuthenticated(owner.repository)) {
            // Each retry gets its own Timer, and cancelling it in finally ends that timer's thread
            // after the single run, even if the fetch throws.
            final Timer timer = new Timer();
            final DelayedRetryTask retryTask = new DelayedRetryTask(this);

            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        retryTask.run();
                    } finally {
                        timer.cancel();
                    }
                }
            }, 1000);

        } else {
            // The key is cleared before the subscriber is told, and the error is sent as a value,
            // not through onError.
            OrdersRepository.getPendingUpdates(owner.repository).remove(cacheKey);
            subscriber.onNext(new Pair(null, error));
            subscriber.onCompleted();
        }
    }

    @Override
    public void onNext(Object obj) {
        BNCBalanceResponse bnCRes = (BNCBalanceResponse) obj;
        CurrencyBalanceResponse currencyBalance = null;
        GenericError error = null;

        if (bnCRes != null) {
            // A null balance list leaves error null and emits Pair(null, null); only a null
            // response produces a GenericError.
            if (bnCRes.getBalances() != null) {
                for (BNCBalanceResponse.CurrencyBalanceResponseObject obj1 : bnCRes.getBalances()) {

                    if (obj1.getAsset().equalsIgnoreCase(owner.baseAsset)) {
                        try {
                            // Free 3 and locked 1 give available 3 and balance 4; if parsing
                            // throws, currencyBalance stays null.
                            double balance1 = Double.valueOf(obj1.getFree());
                            double inOrdersBalance1 = Double.valueOf(obj1.getLocked());
                            double availableBalance1 = balance1 + inOrdersBalance1;

                            currencyBalance = new CurrencyBalanceResponse();
                            currencyBalance.setCurrency(obj1.getAsset());
                            currencyBalance.setAvailable(balance1);
                            currencyBalance.setBalance(availableBalance1);
                        } catch (Exception e) { }

                        // Leaving here skips the cache write, but the pending key is still cleared
                        // below.
                        if (skipCache) {
                            break;
                        }

                        // The fetch time is stored in whole seconds, only when both repository
                        // maps exist.
                        if (OrdersRepository.getSymbolRules(owner.repository) != null &&
                                OrdersRepository.getSymbolFilters(owner.repository) != null) {
                            long t = System.currentTimeMillis() / 1000;
                            OrdersRepository.getSymbolRules(owner.repository).put(cacheKey, t);
                            OrdersRepository.getSymbolFilters(owner.repository).put(cacheKey, currencyBalance);
                        }

                        break;
                    }
                }
            }

        } else {
            error = new GenericError();
        }

        // Runs on every onNext path, so cacheKey never stays pending after a result.
        OrdersRepository.getPendingUpdates(owner.repository).remove(cacheKey);
        subscriber.onNext(new Pair(currencyBalance, error));
        subscriber.onCompleted();
    }
}
