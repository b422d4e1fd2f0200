package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CancelOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenOrderResponse;

import java.util.ArrayList;

import rx.Observable;
import rx.functions.Func1;
import settings.AppSettings2;

/**
 * The stored account's orders over every pair of its trading mode: its open orders, the cancel of
 * one of them by its order id alone (pending orders are open ones), and its trade history in the
 * stored default market. The requests go through OrdersRepository with the stored keys.
 */
public class AccountRepository {

    private static AccountRepository instance;

    private final Context context;

    private AccountRepository(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AccountRepository getInstance(Context context) {
        if (instance == null) {
            instance = new AccountRepository(context);
        }
        return instance;
    }

    /** One Pair: the open orders of every pair, or the error. */
    public Observable getOpenOrders() {
        return OrdersRepository.getInstance(context).getOpenOrders2("", "", true);
    }

    /** Cancels the open order with this id in its own pair: one CancelOrderResponse, or null when no open order has the id. */
    public Observable cancelOrder(final String orderId) {
        return getOpenOrders().flatMap(new Func1<Pair<ArrayList, GenericError>, Observable>() {
            @Override
            public Observable call(Pair<ArrayList, GenericError> open) {
                if (open.first != null) {
                    for (OpenOrderResponse order : (ArrayList<OpenOrderResponse>) open.first) {
                        if (orderId != null && orderId.equals(order.getOrderUuid())) {
                            AppSettings2 settings = AppSettings2.getInstance(context);
                            return OrdersRepository.getInstance(context).cancelOrder(order.getTradingMarket(), order.getExchange(), orderId, false,
                                    null, settings.getApiKey(), settings.getApiSecret(), settings.getApiPassphrase(), null);
                        }
                    }
                }
                return Observable.just(null);
            }
        });
    }

    /** One Pair: the account's trades in the stored default market (its quote, then its symbol), or the error. */
    public Observable getOrderHistory() {
        AppSettings2 settings = AppSettings2.getInstance(context);
        return OrdersRepository.getInstance(context).fetchHistory(settings.getDefaultQuote(), settings.getDefaultSymbol(), false);
    }

    /**
     * Deletes a pending order, one still open, by canceling it. Emits what its caller reads as the
     * outcome: a GenericError object once the order is gone, null when nothing was deleted.
     */
    public Observable deletePendingOrder(String orderId) {
        return cancelOrder(orderId).map(new Func1<Object, GenericError>() {
            @Override
            public GenericError call(Object canceled) {
                return canceled != null && ((CancelOrderResponse) canceled).getGenericError() == null ? new GenericError() : null;
            }
        });
    }
}
