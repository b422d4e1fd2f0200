/*
 * Handles the purchases query result for copy trading and decides how the check ends. A failed
 * query reports a GenericError to the callback. An empty list, unless the check is forced, stores
 * an empty ConnectivityAux and reports an all-null result. Otherwise the matching purchase, or
 * null, is verified through AppSettings2 and the outcome goes to CopyTradingPurchaseSubscriber.
 * The early exits call finishCopyTradingCheck themselves because no subscriber is created on those
 * paths.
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

class CopyTradingPurchaseListener implements PurchasesResponseListener {

	final CopyTradingPurchaseQuery query;

	CopyTradingPurchaseListener(CopyTradingPurchaseQuery query) {
		this.query = query;
	}

	@Override
	public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {

		// Any response code other than OK ends the check here, with no purchases read.
		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {

			if (query.callback != null) {
				query.billing.deliverResult(query.billing, null, new GenericError(), null, query.extra, query.callback);
			}

			AppSettings2.getInstance(query.billing.getContext(query.billing)).finishCopyTradingCheck();

			return;
		}

		// With the forced flag set, an empty or null list does not stop here; it goes on to
		// verification with a null purchase.
		if ((purchases == null || purchases.isEmpty()) && !AppSettings2.getInstance(query.billing.getContext(query.billing)).isCopyTradingForced()) {

			AppSettings2.getInstance(query.billing.getContext(query.billing)).setCopyTradingConnectivity(new ConnectivityAux());

			// Send callback
			if (query.callback != null) {
				query.billing.deliverResult(query.billing, null, null, null, query.extra, query.callback);
			}

			AppSettings2.getInstance(query.billing.getContext(query.billing)).finishCopyTradingCheck();

			return;
		}

		// Stays null when no SKU matches. If several purchases match, the last one in the list
		// wins.
		Purchase copyTradingPuchase = null;

		if (purchases != null && !purchases.isEmpty()) {
			for (Purchase purchase : purchases) {
				String sku = query.billing.getSku(query.billing, purchase);
				if (sku.equalsIgnoreCase("copy_trading_subscription")) {
					copyTradingPuchase = purchase;
				}
			}
		}

		// When the controller has no subscription collection, nothing more runs: neither the
		// callback nor finishCopyTradingCheck.
		if (query.billing.getSubscriptions(query.billing) != null) {

			query.billing.getSubscriptions(query.billing).add(AppSettings2.getInstance(query.billing.getContext(query.billing)).checkCopyTradingPurchase(copyTradingPuchase)
					.subscribeOn(query.billing.subscribeScheduler)
					.observeOn(query.billing.observeScheduler)
					.subscribe(new CopyTradingPurchaseSubscriber(this, copyTradingPuchase)));
		}
	}
}
