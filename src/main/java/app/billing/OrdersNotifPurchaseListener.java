/*
 * Handles the purchases query result for order notifications and decides how the check ends. A
 * failed query reports a GenericError. An empty list, unless the check is forced, stores an empty
 * ConnectivityAux and reports an all-null result. Otherwise the matching purchase, or null, is
 * verified through AppSettings2 and the outcome goes to OrdersNotifPurchaseSubscriber. Each early
 * exit both closes the check and clears the controller's orders-notification active flag, because
 * no subscriber will do it on those paths.
 */
package app.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.settings.domain.model.ConnectivityAux;

import java.util.List;

import settings.AppSettings2;

class OrdersNotifPurchaseListener implements PurchasesResponseListener {

	final OrdersNotifPurchaseQuery query;

	OrdersNotifPurchaseListener(OrdersNotifPurchaseQuery query) {
		this.query = query;
	}

	@Override
	public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {

		// A non-OK response ends the check without reading the purchases.
		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {

			if (query.callback != null) {
				query.billing.deliverResult(query.billing, null, new GenericError(), null, query.extra, query.callback);
			}

			AppSettings2.getInstance(query.billing.getContext(query.billing)).finishOrdersNotifCheck();
			query.billing.setOrdersNotifActive(false);

			return;
		}

		// A forced check continues past an empty or null list and verifies a null purchase.
		if ((purchases == null || purchases.isEmpty()) && !AppSettings2.getInstance(query.billing.getContext(query.billing)).isOrdersNotifForced()) {

			AppSettings2.getInstance(query.billing.getContext(query.billing)).setOrdersNotifConnectivity(new ConnectivityAux());

			// Send callback
			if (query.callback != null) {
				query.billing.deliverResult(query.billing, null, null, null, query.extra, query.callback);
			}

			AppSettings2.getInstance(query.billing.getContext(query.billing)).finishOrdersNotifCheck();
			query.billing.setOrdersNotifActive(false);

			return;
		}

		// Remains null when no SKU matches. With several matches, the last one in the list is
		// kept.
		Purchase ordersPuchase = null;

		if (purchases != null && !purchases.isEmpty()) {
			for (Purchase purchase : purchases) {
				String sku = query.billing.getSku(query.billing, purchase);
				if (sku.equalsIgnoreCase("orders_notif_enabled")) {
					ordersPuchase = purchase;
				}
			}
		}

		// With no subscription collection, nothing further happens: the callback is not called,
		// the check is not finished, and the active flag is left unchanged.
		if (query.billing.getSubscriptions(query.billing) != null) {

			query.billing.getSubscriptions(query.billing).add(AppSettings2.getInstance(query.billing.getContext(query.billing)).checkOrdersNotifPurchase(ordersPuchase)
					.subscribeOn(query.billing.subscribeScheduler)
					.observeOn(query.billing.observeScheduler)
					.subscribe(new OrdersNotifPurchaseSubscriber(this, ordersPuchase)));
		}
	}
}
