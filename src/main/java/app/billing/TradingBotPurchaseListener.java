/*
 * Handles the purchases query result for the trading bot and decides how that check ends. A failed
 * query reports a GenericError. An empty list, unless the check is forced, stores an empty
 * ConnectivityAux and sends an all-null result. Otherwise the matching purchase, or null, goes to
 * AppSettings2 for verification, and the outcome is handled by TradingBotPurchaseSubscriber. The
 * early exits call finishTradingBotCheck themselves, because no subscriber exists on those paths.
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

class TradingBotPurchaseListener implements PurchasesResponseListener {

	final TradingBotPurchaseQuery query;

	TradingBotPurchaseListener(TradingBotPurchaseQuery query) {
		this.query = query;
	}

	@Override
	public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {

		// A non-OK response ends the check without reading the purchases.
		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {

			if (query.callback != null) {
				BillingController.deliverResult(query.billing, null, new GenericError(), null, query.extra, query.callback);
			}

			AppSettings2.getInstance(BillingController.getContext(query.billing)).finishTradingBotCheck();

			return;
		}

		// If the check is forced, an empty or null list still leads to verification with a null
		// purchase.
		if ((purchases == null || purchases.isEmpty()) && !AppSettings2.getInstance(BillingController.getContext(query.billing)).isTradingBotForced()) {

			AppSettings2.getInstance(BillingController.getContext(query.billing)).setTradingBotConnectivity(new ConnectivityAux());

			// Send callback
			if (query.callback != null) {
				BillingController.deliverResult(query.billing, null, null, null, query.extra, query.callback);
			}

			AppSettings2.getInstance(BillingController.getContext(query.billing)).finishTradingBotCheck();

			return;
		}

		// Stays null when no SKU matches. If there are several matches, the last one in the list
		// is used.
		Purchase tradingBotPurchase = null;

		if (purchases != null && !purchases.isEmpty()) {
			for (Purchase purchase : purchases) {
				String sku = BillingController.getSku(query.billing, purchase);
				if (sku.equalsIgnoreCase("trading_bot_pack1_enabled")) {
					tradingBotPurchase = purchase;
				}
			}
		}

		// When the controller has no subscription collection, the method returns without a
		// callback and without finishing the check.
		if (BillingController.getSubscriptions(query.billing) != null) {

			BillingController.getSubscriptions(query.billing).add(AppSettings2.getInstance(BillingController.getContext(query.billing)).checkTradingBotPurchase(tradingBotPurchase)
					.subscribeOn(query.billing.subscribeScheduler)
					.observeOn(query.billing.observeScheduler)
					.subscribe(new TradingBotPurchaseSubscriber(this, tradingBotPurchase)));
		}
	}
}
