/*
 * Handles the purchases query result for the second orders-notification product, following the
 * same steps as the first one but using the V2 settings and SKU. A failed query reports a
 * GenericError. An empty list, unless the V2 check is forced, stores an empty ConnectivityAux and
 * reports an all-null result. Otherwise the matching purchase, or null, is verified and the
 * outcome goes to OrdersNotifV2PurchaseSubscriber. The early exits finish the V2 check and clear
 * the same controller active flag that the other orders path uses.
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

class OrdersNotifV2PurchaseListener implements PurchasesResponseListener {

	final OrdersNotifV2PurchaseQuery query;

	OrdersNotifV2PurchaseListener(OrdersNotifV2PurchaseQuery query) {
		this.query = query;
	}

	@Override
	public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {

		// A non-OK response ends the V2 check without reading the purchases.
		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {

			if (query.callback != null) {
				query.billing.deliverResult(query.billing, null, new GenericError(), null, query.extra, query.callback);
			}

			AppSettings2.getInstance(query.billing.getContext(query.billing)).finishOrdersNotifV2Check();
			query.billing.setOrdersNotifActive(false);

			return;
		}

		// When the V2 check is forced, an empty or null list still proceeds to verification with a
		// null purchase.
		if ((purchases == null || purchases.isEmpty()) && !AppSettings2.getInstance(query.billing.getContext(query.billing)).isOrdersNotifV2Forced()) {

			AppSettings2.getInstance(query.billing.getContext(query.billing)).setOrdersNotifV2Connectivity(new ConnectivityAux());

			// Send callback
			if (query.callback != null) {
				query.billing.deliverResult(query.billing, null, null, null, query.extra, query.callback);
			}

			AppSettings2.getInstance(query.billing.getContext(query.billing)).finishOrdersNotifV2Check();
			query.billing.setOrdersNotifActive(false);

			return;
		}

		// Stays null without a matching SKU. If more than one purchase matches, the last one found
		// is used.
		Purchase ordersPuchase = null;

		if (purchases != null && !purchases.isEmpty()) {
			for (Purchase purchase : purchases) {
				String sku = query.billing.getSku(query.billing, purchase);
				if (sku.equalsIgnoreCase("orders_notif_enabled_v2")) {
					ordersPuchase = purchase;
				}
			}
		}

		// If the controller returns no subscription collection, the method ends without a
		// callback, without finishing the V2 check, and without touching the active flag.
		if (query.billing.getSubscriptions(query.billing) != null) {

			query.billing.getSubscriptions(query.billing).add(AppSettings2.getInstance(query.billing.getContext(query.billing)).checkOrdersNotifV2Purchase(ordersPuchase)
					.subscribeOn(query.billing.subscribeScheduler)
					.observeOn(query.billing.observeScheduler)
					.subscribe(new OrdersNotifV2PurchaseSubscriber(this, ordersPuchase)));
		}
	}
}
