/*
 * Receives the V2 order-notification verification result, writes it to the V2 settings, sets the
 * controller's active flag, closes the V2 check and then calls back. A non-null ConnectivityAux is
 * stored and clears the flag. When it is null, the duration is stored, and the flag becomes true
 * only for a duration whose status is STATUS_ACTIVE. On error the callback receives an empty
 * DateUtilAux, the V2 check is closed and the flag is cleared.
 */
package app.billing;

import com.android.billingclient.api.Purchase;
import com.zalvelio.forbittrex.modules.settings.domain.model.ConnectivityAux;
import com.zalvelio.forbittrex.modules.settings.domain.model.DateUtilAux;

import settings.AppSettings2;

import rx.Subscriber;

class OrdersNotifV2PurchaseSubscriber extends Subscriber<ConnectivityAux> {

	final OrdersNotifV2PurchaseListener listener;
	final Purchase purchase;

	OrdersNotifV2PurchaseSubscriber(OrdersNotifV2PurchaseListener listener, Purchase purchase) {
		this.listener = listener;
		this.purchase = purchase;
	}

	public void handleOrdersNotifV2Result(ConnectivityAux connectivity) {

		// The duration is parsed from the purchase's JSON, order id and signature when a purchase
		// matched, and otherwise taken from the controller's default orders-notification duration.
		// It is passed to the callback in both cases.
		DateUtilAux duration = purchase != null ? listener.query.billing.parsePurchase(listener.query.billing, purchase.getOriginalJson(), purchase.getOrderId(), purchase.getSignature()) : listener.query.billing.getDefaultOrdersNotifDuration(listener.query.billing);

		if (connectivity != null) {
			AppSettings2.getInstance(listener.query.billing.getContext(listener.query.billing)).setOrdersNotifV2Connectivity(connectivity);
			listener.query.billing.setOrdersNotifActive(false);
		}
		else {
			// The status is compared ignoring case. For example, a null duration or an inactive
			// status ends up setting the flag false.
			if (duration != null && duration.getStatus().equalsIgnoreCase(DateUtilAux.STATUS_ACTIVE)) {
				listener.query.billing.setOrdersNotifActive(true);
			}
			else {
				listener.query.billing.setOrdersNotifActive(false);
			}

			AppSettings2.getInstance(listener.query.billing.getContext(listener.query.billing)).setOrdersNotifV2Duration(duration);
		}

		// The V2 check is closed before the callback fires.
		AppSettings2.getInstance(listener.query.billing.getContext(listener.query.billing)).finishOrdersNotifV2Check();

		if (listener.query.callback != null) {
			listener.query.billing.deliverResult(listener.query.billing, duration, null, connectivity, listener.query.extra, listener.query.callback);
		}
	}

	@Override
	public void onNext(ConnectivityAux connectivity) {
		handleOrdersNotifV2Result(connectivity);
	}

	@Override
	public void onCompleted() {
		// Nothing
	}

	@Override
	public void onError(Throwable e) {

		if (listener.query.callback != null) {
			// An empty DateUtilAux is reported in place of a duration, with no error object.
			listener.query.billing.deliverResult(listener.query.billing, new DateUtilAux(), null, null, listener.query.extra, listener.query.callback);
		}

		AppSettings2.getInstance(listener.query.billing.getContext(listener.query.billing)).finishOrdersNotifV2Check();
		listener.query.billing.setOrdersNotifActive(false);
	}
}
