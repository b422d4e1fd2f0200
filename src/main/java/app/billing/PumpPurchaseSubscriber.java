/*
 * Receives the pump verification result and rewrites the stored pump state, then reports to the
 * callback. Unlike the other features, the duration and connectivity are both saved on every
 * result, and the connectivity may be null. On error the callback gets an empty DateUtilAux and
 * the pump check is closed without a reset.
 */
package app.billing;

import com.android.billingclient.api.Purchase;
import com.zalvelio.forbittrex.modules.settings.domain.model.ConnectivityAux;
import com.zalvelio.forbittrex.modules.settings.domain.model.DateUtilAux;

import settings.AppSettings2;

import rx.Subscriber;

class PumpPurchaseSubscriber extends Subscriber<ConnectivityAux> {

	final PumpPurchaseListener listener;
	final Purchase purchase;

	PumpPurchaseSubscriber(PumpPurchaseListener listener, Purchase purchase) {
		this.listener = listener;
		this.purchase = purchase;
	}

	public void handlePumpResult(ConnectivityAux connectivity) {

		// The duration is parsed from the purchase's JSON, order id and signature, or falls back
		// to the default pump duration when no purchase matched.
		DateUtilAux duration = purchase != null ? BillingController.parsePurchase(listener.query.billing, purchase.getOriginalJson(), purchase.getOrderId(), purchase.getSignature()) : BillingController.getDefaultPumpDuration(listener.query.billing);
		// The reset comes first so that the duration and connectivity written next are not cleared
		// by it.
		AppSettings2.getInstance(BillingController.getContext(listener.query.billing)).resetPump();
		AppSettings2.getInstance(BillingController.getContext(listener.query.billing)).setPumpDuration(duration);
		AppSettings2.getInstance(BillingController.getContext(listener.query.billing)).setPumpConnectivity(connectivity);
		// The check is finished before the callback, so the callback sees it closed.
		AppSettings2.getInstance(BillingController.getContext(listener.query.billing)).finishPumpCheck();

		if (listener.query.callback != null) {
			BillingController.deliverResult(listener.query.billing, duration, null, connectivity, listener.query.extra, listener.query.callback);
		}
	}

	@Override
	public void onNext(ConnectivityAux connectivity) {
		handlePumpResult(connectivity);
	}

	@Override
	public void onCompleted() {
		// Nothing
	}

	@Override
	public void onError(Throwable e) {

		if (listener.query.callback != null) {
			// An empty DateUtilAux is reported instead of a duration, with no error.
			BillingController.deliverResult(listener.query.billing, new DateUtilAux(), null, null, listener.query.extra, listener.query.callback);
		}

		AppSettings2.getInstance(BillingController.getContext(listener.query.billing)).finishPumpCheck();
	}
}
