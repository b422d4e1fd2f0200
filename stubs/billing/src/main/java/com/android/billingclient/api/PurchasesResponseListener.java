package com.android.billingclient.api;

/**
 * Stands in for Play Billing's listener of a purchases query: the result and the purchases held.
 */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, java.util.List<Purchase> purchases);
}
