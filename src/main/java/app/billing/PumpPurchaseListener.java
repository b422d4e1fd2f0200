/*
 * Handles the purchases query result for the pump feature and decides how the pump check ends. A
 * failed query reports a GenericError and finishes the check. On success, AppSettings2 is told the
 * purchases were queried. An empty list, unless pump is forced, stores an empty ConnectivityAux
 * and reports an all-null result. Otherwise the pump purchase, or null, is verified and the
 * outcome goes to PumpPurchaseSubscriber. The helper calls here go through BillingController's
 * static accessors, with the controller passed in.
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

class PumpPurchaseListener implements PurchasesResponseListener {

	final PumpPurchaseQuery query;

	PumpPurchaseListener(PumpPurchaseQuery query) {
		this.query = query;
	}

	@Override
	public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {

		// Anything but OK ends the check before onPurchasesQueried is reached, so that notice is
		// only given for a successful query.
		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {

			if (query.callback != null) {
				BillingController.deliverResult(query.billing, null, new GenericError(), null, query.extra, query.callback);
			}

			AppSettings2.getInstance(BillingController.getContext(query.billing)).finishPumpCheck();

			return;
		}

		AppSettings2.getInstance(BillingController.getContext(query.billing)).onPurchasesQueried();

		// Computed once and reused both for the early exit and for the SKU scan.
		boolean hasPurchases = (purchases != null && !purchases.isEmpty());

		// A forced pump check continues with a null purchase even when nothing was bought.
		if (!hasPurchases && !AppSettings2.getInstance(BillingController.getContext(query.billing)).isPumpForced()) {

			AppSettings2.getInstance(BillingController.getContext(query.billing)).setPumpConnectivity(new ConnectivityAux());

			// Send callback
			if (query.callback != null) {
				BillingController.deliverResult(query.billing, null, null, null, query.extra, query.callback);
			}

			AppSettings2.getInstance(BillingController.getContext(query.billing)).finishPumpCheck();

			return;
		}

		// Null unless a SKU matches. When several match, the last one in the list is kept.
		Purchase pumpPurchase = null;

		if (hasPurchases) {
			for (Purchase purchase : purchases) {
				String sku = BillingController.getSku(query.billing, purchase);
				if (sku.equalsIgnoreCase("pump_enabled")) {
					pumpPurchase = purchase;
				}
			}
		}

		// Without a subscription collection, neither the callback nor finishPumpCheck is reached.
		if (BillingController.getSubscriptions(query.billing) != null) {

			BillingController.getSubscriptions(query.billing).add(AppSettings2.getInstance(BillingController.getContext(query.billing)).checkPumpPurchase(pumpPurchase)
					.subscribeOn(query.billing.subscribeScheduler)
					.observeOn(query.billing.observeScheduler)
					.subscribe(new PumpPurchaseSubscriber(this, pumpPurchase)));
		}
	}
}
