package app.billing;

import app.callback.PurchaseCallback;

/**
 * One order notifications v2 check: the controller, the callback that hears its result and the
 * extra handed on with it (the product's id); start() queries the purchases for its listener.
 */
class OrdersNotifV2PurchaseQuery {

	final BillingController billing;
	final PurchaseCallback callback;
	final Object extra;

	OrdersNotifV2PurchaseQuery(BillingController billing, PurchaseCallback callback, Object extra) {
		this.billing = billing;
		this.callback = callback;
		this.extra = extra;
	}

	void start() {
		billing.queryPurchases(new OrdersNotifV2PurchaseListener(this));
	}
}
