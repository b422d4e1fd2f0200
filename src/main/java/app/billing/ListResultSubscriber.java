package app.billing;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import java.util.ArrayList;

import rx.Subscriber;

/**
 * Second step of the connectivity chain. Once queryProducts emits, queryPurchases runs, and the
 * list itself is never read.
 */
class ListResultSubscriber extends Subscriber<ArrayList> {

	final ListSubscriber parent;

	ListResultSubscriber(ListSubscriber parent) {
		this.parent = parent;
	}

	public void handleList(ArrayList list) {

		ConnectivityOnSubscribe onSubscribe = parent.runnable.onSubscribe;
		onSubscribe.billing.queryPurchases(onSubscribe.activity, new ResultSubscriber(this));
	}

	@Override
	public void onNext(ArrayList list) {
		handleList(list);
	}

	@Override
	public void onCompleted() {
		// Nothing
	}

	/**
	 * A product query failure becomes a GenericError item followed by completion, so the outer
	 * subscriber never sees onError from here.
	 */
	@Override
	public void onError(Throwable e) {

		// Send GenericError status.
		parent.runnable.subscriber.onNext(new GenericError());
		parent.runnable.subscriber.onCompleted();
	}
}
