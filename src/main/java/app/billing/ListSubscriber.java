package app.billing;

/**
 * The product query of one probe, tied to the runnable that started it; queryProducts hands the
 * product list to a ListResultSubscriber made for it.
 */
class ListSubscriber {

	final SubscribeRunnable runnable;

	ListSubscriber(SubscribeRunnable runnable) {
		this.runnable = runnable;
	}
}
