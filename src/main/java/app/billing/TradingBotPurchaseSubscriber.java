/*
 * Receives the trading-bot verification result, stores it in AppSettings2, closes the check and
 * then reports to the callback. A non-null ConnectivityAux is saved as the connectivity state;
 * otherwise the duration is saved. On error the callback gets an empty DateUtilAux and the check
 * is closed anyway.
 */
package app.billing;

import com.android.billingclient.api.Purchase;
import com.zalvelio.forbittrex.modules.settings.domain.model.ConnectivityAux;
import com.zalvelio.forbittrex.modules.settings.domain.model.DateUtilAux;

import settings.AppSettings2;

import rx.Subscriber;

class TradingBotPurchaseSubscriber extends Subscriber<ConnectivityAux> {

	final TradingBotPurchaseListener listener;
	final Purchase purchase;

	TradingBotPurchaseSubscriber(TradingBotPurchaseListener listener, Purchase purchase) {
		this.listener = listener;
		this.purchase = purchase;
	}

	public void handleTradingBotResult(ConnectivityAux connectivity) {

		// The duration is parsed from the purchase's JSON, order id and signature, or taken from
		// the default trading-bot duration when no purchase matched. It reaches the callback on
		// both branches.
		DateUtilAux duration = purchase != null ? BillingController.parsePurchase(listener.query.billing, purchase.getOriginalJson(), purchase.getOrderId(), purchase.getSignature()) : BillingController.getDefaultTradingBotDuration(listener.query.billing);

		if (connectivity != null) {
			AppSettings2.getInstance(BillingController.getContext(listener.query.billing)).setTradingBotConnectivity(connectivity);
		}
		else {
			AppSettings2.getInstance(BillingController.getContext(listener.query.billing)).setTradingBotDuration(duration);
		}

		// The check is closed before the callback, so the callback sees it already finished.
		AppSettings2.getInstance(BillingController.getContext(listener.query.billing)).finishTradingBotCheck();

		if (listener.query.callback != null) {
			BillingController.deliverResult(listener.query.billing, duration, null, connectivity, listener.query.extra, listener.query.callback);
		}
	}

	@Override
	public void onNext(ConnectivityAux connectivity) {
		handleTradingBotResult(connectivity);
	}

	@Override
	public void onCompleted() {
		// Nothing
	}

	@Override
	public void onError(Throwable e) {

		if (listener.query.callback != null) {
			// A fresh DateUtilAux is reported in place of a duration, and the error argument stays
			// null.
			BillingController.deliverResult(listener.query.billing, new DateUtilAux(), null, null, listener.query.extra, listener.query.callback);
		}

		AppSettings2.getInstance(BillingController.getContext(listener.query.billing)).finishTradingBotCheck();
	}
}
