/*
 * Receives the copy-trading verification result, stores it in AppSettings2, closes the check and
 * then reports to the callback. A non-null ConnectivityAux is saved as the connectivity state;
 * when it is null, the duration is saved instead. On error the callback gets an empty DateUtilAux
 * and the check is still closed.
 */
package app.billing;

import com.android.billingclient.api.Purchase;
import com.zalvelio.forbittrex.modules.settings.domain.model.ConnectivityAux;
import com.zalvelio.forbittrex.modules.settings.domain.model.DateUtilAux;

import settings.AppSettings2;

import rx.Subscriber;

class CopyTradingPurchaseSubscriber extends Subscriber<ConnectivityAux> {

	final CopyTradingPurchaseListener listener;
	final Purchase purchase;

	CopyTradingPurchaseSubscriber(CopyTradingPurchaseListener listener, Purchase purchase) {
		this.listener = listener;
		this.purchase = purchase;
	}

	public void handleCopyTradingResult(ConnectivityAux connectivity) {

		// The duration is parsed from the purchase's JSON, order id and signature, or falls back
		// to the controller's default copy-trading duration when no purchase matched. It goes to
		// the callback on both branches below.
		DateUtilAux duration = purchase != null ? listener.query.billing.parsePurchase(listener.query.billing, purchase.getOriginalJson(), purchase.getOrderId(), purchase.getSignature()) : listener.query.billing.getDefaultCopyTradingDuration(listener.query.billing);

		if (connectivity != null) {
			AppSettings2.getInstance(listener.query.billing.getContext(listener.query.billing)).setCopyTradingConnectivity(connectivity);
		}
		else {
			AppSettings2.getInstance(listener.query.billing.getContext(listener.query.billing)).setCopyTradingDuration(duration);
		}

		// The check is closed before the callback runs, so code reached from the callback already
		// sees it finished.
		AppSettings2.getInstance(listener.query.billing.getContext(listener.query.billing)).finishCopyTradingCheck();

		if (listener.query.callback != null) {
			listener.query.billing.deliverResult(listener.query.billing, duration, null, connectivity, listener.query.extra, listener.query.callback);
		}
	}

	@Override
	public void onNext(ConnectivityAux connectivity) {
		handleCopyTradingResult(connectivity);
	}

	@Override
	public void onCompleted() {
		// Nothing
	}

	@Override
	public void onError(Throwable e) {

		if (listener.query.callback != null) {
			// A new DateUtilAux stands for the failed verification, and no error object is passed.
			listener.query.billing.deliverResult(listener.query.billing, new DateUtilAux(), null, null, listener.query.extra, listener.query.callback);
		}

		AppSettings2.getInstance(listener.query.billing.getContext(listener.query.billing)).finishCopyTradingCheck();
	}
}
