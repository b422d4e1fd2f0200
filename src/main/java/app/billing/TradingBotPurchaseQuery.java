package app.billing;

import app.callback.PurchaseCallback;

/**
 * One trading-bot pack check: the controller, the callback that hears its result and the
 * extra handed on with it (the product's id); start() queries the purchases for its listener.
 */
class TradingBotPurchaseQuery {

	final BillingController billing;
	final PurchaseCallback callback;
	final Object extra;

	TradingBotPurchaseQuery(BillingController billing, PurchaseCallback callback, Object extra) {
		this.billing = billing;
		this.callback = callback;
		this.extra = extra;
	}

	void start() {
		billing.queryPurchases(new TradingBotPurchaseListener(this));
	}
}
