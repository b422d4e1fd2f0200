/*
 * Starts the billing check when an Observable is subscribed. If billing is available and
 * connected, the work is posted to the controller's handler as a SubscribeRunnable; otherwise the
 * subscriber gets one null item and completes.
 */
package app.billing;

import android.app.Activity;

import rx.Observable;
import rx.Subscriber;

class ConnectivityOnSubscribe implements Observable.OnSubscribe<Object> {

	final BillingController billing;
	final Activity activity;

	ConnectivityOnSubscribe(BillingController billing, Activity activity) {
		this.billing = billing;
		this.activity = activity;
	}

	@Override
	public void call(Subscriber<? super Object> subscriber) {
		subscribeIfConnected(subscriber);
	}

	public void subscribeIfConnected(Subscriber<? super Object> subscriber) {

		// Both conditions must hold. A null item, unlike the GenericError sent on a failed product
		// fetch, tells downstream code that billing could not be reached at all.
		if (billing.isBillingAvailable() && billing.isBillingConnected()) {
			BillingController.getHandler(billing).post(new SubscribeRunnable(this, subscriber));
		}
		else {
			// Send NULL result
			subscriber.onNext(null);
			subscriber.onCompleted();
		}
	}
}
