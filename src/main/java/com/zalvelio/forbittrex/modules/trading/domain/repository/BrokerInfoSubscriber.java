/*
 * Second step of the live credential check: receives the broker new-user response requested by
 * ApiPermissionsSubscriber and builds the BrokerInfoItem for this key. It decides from app
 * settings whether the account slot is allowed and fills the futures permission flags from the
 * response. It then requests the account snapshot and hands the partly built item to
 * BrokerUserSubscriber, which completes the exchange flags, saves the item and emits it. It keeps
 * no state of its own beyond the ApiPermissionsSubscriber through which it reaches the checker and
 * the downstream subscriber.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBrokerNewUserResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoItem;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import settings.AppSettings2;
import app.orders2.StringUtils;

class BrokerInfoSubscriber extends Subscriber<BNCBrokerNewUserResponse> {
    final ApiPermissionsSubscriber permissions;

    BrokerInfoSubscriber(ApiPermissionsSubscriber permissions) {
        this.permissions = permissions;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        // A failed broker request drops the stored EXCHANGE and FUTURES info for the key suffix,
        // by the same seven-character rule as ApiPermissionsSubscriber, then emits an empty
        // GenericError.
        if (StringUtils.isNotEmpty(permissions.checker.apiKey)
                && permissions.checker.apiKey.length() > 7) {
            String masterKey = permissions.checker.apiKey.substring(
                    permissions.checker.apiKey.length() - 7);
            AppSettings2.getInstance(OrdersRepository.getContext(permissions.checker.repository)).clearBrokerInfo(masterKey, "EXCHANGE");
            AppSettings2.getInstance(OrdersRepository.getContext(permissions.checker.repository)).clearBrokerInfo(masterKey, "FUTURES");
        }
        permissions.subscriber.onNext(new Pair<>(null, new GenericError()));
        permissions.subscriber.onCompleted();
    }

    @Override
    public void onNext(BNCBrokerNewUserResponse response) {
        handleBrokerInfo(response);
    }

    public void handleBrokerInfo(BNCBrokerNewUserResponse response) {
        BrokerInfoItem item = new BrokerInfoItem();
        item.setKeySuffix(permissions.checker.apiKey.substring(permissions.checker.apiKey.length() - 7));
        item.setIndex(permissions.checker.index);

        // Slot rule: unlimited accounts allow any index; index 0 follows the first-account
        // setting; other indexes are allowed up to getAllowedAccountCount. With a count of 2,
        // indexes 1 and 2 are allowed and index 3 is left unset.
        if (AppSettings2.getInstance(OrdersRepository.getContext(permissions.checker.repository)).hasUnlimitedAccounts()) {
            item.setAllowed(true);
        } else if (permissions.checker.index == 0) {
            item.setAllowed(AppSettings2.getInstance(OrdersRepository.getContext(permissions.checker.repository)).isFirstAccountAllowed());
        } else {
            int lastOrderSeconds = AppSettings2.getInstance(OrdersRepository.getContext(permissions.checker.repository)).getAllowedAccountCount();
            if (permissions.checker.index <= lastOrderSeconds) {
                item.setAllowed(true);
            }
        }

        if (response != null) {
            // The referral check's eligibility stays on the item that the check saves last.
            if (response.isRebateWorking() && response.isNewUser()) {
                item.setFuturesEnabled(true);
                item.setEligible(true);
            }
            // The trade and read flags follow rebate and new-user status separately. A working
            // rebate without a new user gives trade true, read false, and leaves futures not
            // enabled.
            item.setFuturesTradeEnabled(response.isRebateWorking());
            item.setFuturesReadEnabled(response.isNewUser());
        } else {
            // A null response marks the check failed but still goes on to the snapshot request, so
            // the item is saved later anyway.
            item.setCheckFailed(true);
        }

        permissions.checker.repository.getAccountSnapshot(
                permissions.checker.apiKey, permissions.checker.secret, permissions.checker.index)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BrokerUserSubscriber(this, item));
    }
}
