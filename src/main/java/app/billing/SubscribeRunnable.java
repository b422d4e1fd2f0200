/*
 * Runnable that ConnectivityOnSubscribe posts to the controller's handler. It starts the product
 * query, whose result reaches ListSubscriber, and keeps the original subscriber so a failure can
 * be reported to it later.
 */
package app.billing;

import rx.Subscriber;

class SubscribeRunnable implements Runnable {

	final ConnectivityOnSubscribe onSubscribe;
	final Subscriber<? super Object> subscriber;

	SubscribeRunnable(ConnectivityOnSubscribe onSubscribe, Subscriber<? super Object> subscriber) {
		this.onSubscribe = onSubscribe;
		this.subscriber = subscriber;
	}

	@Override
	public void run() {

		onSubscribe.billing.queryProducts(onSubscribe.activity, new ListSubscriber(this));
	}
}
