/*
 * Completes a testnet futures credential check, mirroring BalanceSubscriber. A non-null futures
 * account response counts as valid credentials and yields a BrokerInfoItem with futures
 * permissions on and exchange permissions off. A null response yields the item with everything off
 * and checkFailed set, plus an empty GenericError. A request error yields only an empty
 * GenericError. Each case emits one pair and completes; the item is not saved here.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCFuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoItem;

import rx.Subscriber;

class FuturesBrokerCheckSubscriber extends Subscriber<BNCFuturesBalanceResponse> {
    private final Subscriber<? super Pair<BrokerInfoItem, GenericError>> subscriber;
    private final CredentialsChecker checker;

    FuturesBrokerCheckSubscriber(
            CredentialsChecker checker,
            Subscriber<? super Pair<BrokerInfoItem, GenericError>> subscriber) {
        this.checker = checker;
        this.subscriber = subscriber;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        subscriber.onNext(new Pair<>(null, new GenericError()));
        subscriber.onCompleted();
    }

    @Override
    public void onNext(BNCFuturesBalanceResponse response) {
        handleFuturesBalance(response);
    }

    public void handleFuturesBalance(BNCFuturesBalanceResponse response) {
        // apiKeyError becomes true only when a response arrived, and true selects the
        // futures-enabled branch below.
        Boolean apiKeyError = false;
        GenericError genericError;
        if (response != null) {
            apiKeyError = true;
            genericError = null;
        } else {
            genericError = new GenericError();
        }

        BrokerInfoItem brokerInfoItem = new BrokerInfoItem();
        // The suffix is the last seven characters of the key. Nothing here checks the length, so a
        // key shorter than seven characters makes substring throw.
        brokerInfoItem.setKeySuffix(checker.apiKey.substring(checker.apiKey.length() - 7));
        brokerInfoItem.setIndex(checker.index);

        if (apiKeyError) {
            brokerInfoItem.setFuturesEnabled(true);
            brokerInfoItem.setFuturesTradeEnabled(true);
            brokerInfoItem.setFuturesReadEnabled(true);
            brokerInfoItem.setExchangeEnabled(false);
            brokerInfoItem.setExchangeTradeEnabled(false);
            brokerInfoItem.setExchangeReadEnabled(false);
            brokerInfoItem.setCheckFailed(false);
        } else {
            brokerInfoItem.setFuturesEnabled(false);
            brokerInfoItem.setFuturesTradeEnabled(false);
            brokerInfoItem.setFuturesReadEnabled(false);
            brokerInfoItem.setExchangeEnabled(false);
            brokerInfoItem.setExchangeTradeEnabled(false);
            brokerInfoItem.setExchangeReadEnabled(false);
            brokerInfoItem.setCheckFailed(true);
        }
        // A successful check carries a null error. A null response sends both the all-off item and
        // an error.
        subscriber.onNext(new Pair<>(brokerInfoItem, genericError));
        subscriber.onCompleted();
    }
}
