/*
 * Turns the trade list from TradesLoader into LastTradeItem rows and emits them as Pair(items,
 * error) followed by onCompleted. An SSL handshake failure triggers one retry per downstream
 * subscriber: the session is cleared, orders are refreshed and the loader fetches again. The
 * static RETRIED_SUBSCRIBERS set records which subscribers have already used their retry. It is
 * shared across all instances, so it is synchronized, and it holds its entries weakly.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCLastTradeResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.LastTradeItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.net.ssl.SSLHandshakeException;

import managers.SessionManager;

import rx.Subscriber;

class TradesSubscriber extends Subscriber {
    final TradesLoader loader;
    final Subscriber subscriber;

    /**
     * add returns true only the first time a subscriber is added, which limits each subscriber to
     * one retry. Entries are removed only on a final error, so after a successful retry the
     * subscriber stays until it is collected, and a later handshake failure is not retried.
     */
    private static final Set<Subscriber> RETRIED_SUBSCRIBERS =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Subscriber, Boolean>()));

        TradesSubscriber(TradesLoader loader, Subscriber subscriber) {
            this.loader = loader;
            this.subscriber = subscriber;
        }

        public void convertTrades(ArrayList<BNCLastTradeResponse> result) {
            ArrayList<LastTradeItem> items = new ArrayList<>();

            GenericError genericError;
            if (result != null) {
                genericError = null;
                for (BNCLastTradeResponse i : result) {
                    LastTradeItem item = new LastTradeItem();
                    item.setPrice(Double.valueOf(i.getPrice()));
                    item.setQuantity(Double.valueOf(i.getQty()));
                    // A trade counts as a sell only when the buyer was the maker.
                    item.setSell(i.isBuyerMaker());
                    item.setConfirmed(true);
                    item.setTime(i.getTime());

                    items.add(item);
                }
                // The list is emitted in the reverse of the response order.
                Collections.reverse(items);
            }
            else {
                // A null list yields an empty list with a GenericError, whereas onError below
                // sends a null list.
                genericError = new GenericError();
            }

            subscriber.onNext(new Pair<>(items, genericError));
            subscriber.onCompleted();
        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {
            if (e instanceof SSLHandshakeException && RETRIED_SUBSCRIBERS.add(subscriber)) {
                // Reset the session and retry the request once for the same subscriber
                SessionManager.getInstance(OrdersRepository.getContext(loader.repository)).clearSession();
                OrdersRepository.refreshOrders(loader.repository);

                loader.fetchTrades(subscriber);
                return;
            }

            // Removing the entry on final failure lets a later request from the same subscriber
            // retry again.
            RETRIED_SUBSCRIBERS.remove(subscriber);
            subscriber.onNext(new Pair<>(null, new GenericError()));
            subscriber.onCompleted();
        }

        @Override
        public void onNext(Object value) {
            convertTrades((ArrayList<BNCLastTradeResponse>) value);
        }
    }
