package app.billing;

import com.android.billingclient.api.BillingResult;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import rx.Subscriber;

/**
 * Last step of the connectivity chain: the purchases query's result goes to the probe's
 * subscriber, which then completes.
 */
class ResultSubscriber extends Subscriber<BillingResult> {

	final ListResultSubscriber parent;

	ResultSubscriber(ListResultSubscriber parent) {
		this.parent = parent;
	}

	@Override
	public void onNext(BillingResult result) {
		parent.parent.runnable.subscriber.onNext(result);
	}

	@Override
	public void onCompleted() {
		parent.parent.runnable.subscriber.onCompleted();
	}

	@Override
	public void onError(Throwable e) {
		parent.parent.runnable.subscriber.onNext(new GenericError());
		parent.parent.runnable.subscriber.onCompleted();
	}
}
