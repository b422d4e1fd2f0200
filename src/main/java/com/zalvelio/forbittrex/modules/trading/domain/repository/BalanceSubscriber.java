/*
 * Completes a testnet spot credential check started by CredentialsChecker. Any non-null
 * account-balance response counts as valid credentials and yields a BrokerInfoItem with exchange
 * permissions on and futures permissions off. A null response yields the same item with every
 * permission off and checkFailed set, paired with an empty GenericError. A request error yields
 * only an empty GenericError. Each case then emits one pair on the downstream subscriber and
 * completes it; the item is not saved here.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoItem;

import rx.Subscriber;

class BalanceSubscriber extends Subscriber<BNCBalanceResponse> {
    private final Subscriber<? super Pair<BrokerInfoItem, GenericError>> subscriber;
    private final CredentialsChecker checker;

    BalanceSubscriber(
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
    public void onNext(BNCBalanceResponse response) {
        handleBalance(response);
    }

    public void handleBalance(BNCBalanceResponse response) {
        // apiKeyError becomes true only when a response arrived, and true selects the branch with
        // exchange permissions enabled below.
        Boolean apiKeyError = false;
        GenericError genericError;
        if (response != null) {
            apiKeyError = true;
            genericError = null;
        } else {
            genericError = new GenericError();
        }

        BrokerInfoItem brokerInfoItem = new BrokerInfoItem();
        // The suffix is the key's last seven characters. Nothing here checks the length, so a key
        // shorter than seven characters makes substring throw.
        brokerInfoItem.setKeySuffix(checker.apiKey.substring(checker.apiKey.length() - 7));
        brokerInfoItem.setIndex(checker.index);

        if (apiKeyError) {
            brokerInfoItem.setFuturesEnabled(false);
            brokerInfoItem.setFuturesTradeEnabled(false);
            brokerInfoItem.setFuturesReadEnabled(false);
            brokerInfoItem.setExchangeEnabled(true);
            brokerInfoItem.setExchangeTradeEnabled(true);
            brokerInfoItem.setExchangeReadEnabled(true);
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
        // A successful check carries a null error. A null response sends both an item and an
        // error, so the receiver should test the second element to learn the outcome.
        subscriber.onNext(new Pair<>(brokerInfoItem, genericError));
        subscriber.onCompleted();
    }
}
