/*
 * Receives the order-notification verification result, updates AppSettings2 and the controller's
 * active flag, closes the check, then reports to the callback. A non-null ConnectivityAux is
 * stored and clears the flag. When it is null, the duration is stored, and the flag is set only if
 * that duration reports STATUS_ACTIVE. On error the callback gets an empty DateUtilAux, the check
 * is closed and the flag is cleared.
 */
package app.billing;

import com.android.billingclient.api.Purchase;
import com.zalvelio.forbittrex.modules.settings.domain.model.ConnectivityAux;
import com.zalvelio.forbittrex.modules.settings.domain.model.DateUtilAux;

import settings.AppSettings2;

import rx.Subscriber;

class OrdersNotifPurchaseSubscriber extends Subscriber<ConnectivityAux> {

	final OrdersNotifPurchaseListener listener;
	final Purchase purchase;

	OrdersNotifPurchaseSubscriber(OrdersNotifPurchaseListener listener, Purchase purchase) {
		this.listener = listener;
		this.purchase = purchase;
	}

	public void handleOrdersNotifResult(ConnectivityAux connectivity) {

		// The duration is parsed from the purchase's JSON, order id and signature, or comes from
		// the default orders-notification duration when no purchase matched. It is reported to the
		// callback on both branches.
		DateUtilAux duration = purchase != null ? listener.query.billing.parsePurchase(listener.query.billing, purchase.getOriginalJson(), purchase.getOrderId(), purchase.getSignature()) : listener.query.billing.getDefaultOrdersNotifDuration(listener.query.billing);

		if (connectivity != null) {
			AppSettings2.getInstance(listener.query.billing.getContext(listener.query.billing)).setOrdersNotifConnectivity(connectivity);
			listener.query.billing.setOrdersNotifActive(false);
		}
		else {
			// The status comparison ignores case. For example, a null duration or any other status
			// leaves the flag false.
			if (duration != null && duration.getStatus().equalsIgnoreCase(DateUtilAux.STATUS_ACTIVE)) {
				listener.query.billing.setOrdersNotifActive(true);
			}
			else {
				listener.query.billing.setOrdersNotifActive(false);
			}

			AppSettings2.getInstance(listener.query.billing.getContext(listener.query.billing)).setOrdersNotifDuration(duration);
		}

		// The check is finished before the callback, so the callback sees it already closed.
		AppSettings2.getInstance(listener.query.billing.getContext(listener.query.billing)).finishOrdersNotifCheck();

		if (listener.query.callback != null) {
			listener.query.billing.deliverResult(listener.query.billing, duration, null, connectivity, listener.query.extra, listener.query.callback);
		}
	}

	@Override
	public void onNext(ConnectivityAux connectivity) {
		handleOrdersNotifResult(connectivity);
	}

	@Override
	public void onCompleted() {
		// Nothing
	}

	@Override
	public void onError(Throwable e) {

		if (listener.query.callback != null) {
			// The empty DateUtilAux takes the place of a duration, and no error object is passed.
			listener.query.billing.deliverResult(listener.query.billing, new DateUtilAux(), null, null, listener.query.extra, listener.query.callback);
		}

		AppSettings2.getInstance(listener.query.billing.getContext(listener.query.billing)).finishOrdersNotifCheck();
		listener.query.billing.setOrdersNotifActive(false);
	}
}
