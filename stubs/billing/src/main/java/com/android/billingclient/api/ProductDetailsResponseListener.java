package com.android.billingclient.api;

/**
 * Stands in for Play Billing's listener of a product query: the result and the products found.
 */
public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, java.util.List<ProductDetails> productDetailsList);
}
