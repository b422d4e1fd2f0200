/*
 * Final step of the live credential check: takes the account snapshot response, fills in the
 * exchange flags of the item BrokerInfoSubscriber built, saves the item through BrokerRepository
 * and emits it with a null error. If the snapshot request fails, the item is neither saved nor
 * emitted, and an empty GenericError goes out instead.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBrokerNewUserResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoItem;

import rx.Subscriber;

class BrokerUserSubscriber extends Subscriber<BNCBrokerNewUserResponse> {
    private final BrokerInfoItem item;
    private final BrokerInfoSubscriber brokerInfo;

    BrokerUserSubscriber(
            BrokerInfoSubscriber brokerInfo,
            BrokerInfoItem item) {
        this.brokerInfo = brokerInfo;
        this.item = item;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        brokerInfo.permissions.subscriber.onNext(new Pair<>(null, new GenericError()));
        brokerInfo.permissions.subscriber.onCompleted();
    }

    @Override
    public void onNext(BNCBrokerNewUserResponse response) {
        handleBrokerUser(response);
    }

    public void handleBrokerUser(BNCBrokerNewUserResponse response) {
        if (response != null) {
            // Exchange is enabled only for a new user whose rebate works.
            if (response.isRebateWorking() && response.isNewUser()) {
                item.setExchangeEnabled(true);
            }
            // Trade follows the rebate status and read follows the new-user status. A null
            // response leaves the exchange flags as they were, and the item is still saved and
            // emitted.
            item.setExchangeTradeEnabled(response.isRebateWorking());
            item.setExchangeReadEnabled(response.isNewUser());
        }
        BrokerRepository.getInstance(OrdersRepository.getContext(brokerInfo.permissions.checker.repository))
                .saveBrokerInfo(item);
        brokerInfo.permissions.subscriber.onNext(new Pair<>(item, null));
        brokerInfo.permissions.subscriber.onCompleted();
    }
}
