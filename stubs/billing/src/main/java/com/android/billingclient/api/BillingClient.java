package com.android.billingclient.api;

import android.content.Context;

import java.util.ArrayList;

/**
 * Stands in for Play Billing's client, whose library is not served here. No store stands behind
 * it, so it answers unpaid: it is ready once connected, the product query answers OK with no
 * products, the purchases query answers OK with no purchases, and no purchase is ever delivered.
 * A test may answer otherwise from a subclass of its own.
 */
public class BillingClient {

    /** The response codes the app tells apart. */
    public @interface BillingResponseCode {
        int OK = 0;
        int SERVICE_UNAVAILABLE = 2;
        int ERROR = 6;
    }

    /** The kinds of product. */
    public @interface ProductType {
        String SUBS = "subs";
    }

    private boolean ready;

    protected BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        public BillingClient build() {
            return new BillingClient();
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        listener.onProductDetailsResponse(result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_UNAVAILABLE), new ArrayList<>());
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_UNAVAILABLE), new ArrayList<>());
    }

    static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }
}
