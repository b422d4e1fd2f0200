package com.android.billingclient.api;

/**
 * Stands in for Play Billing's purchase record, whose library is not served here: the purchase's
 * JSON as the store sent it and its signature. The billing client stand-in, which answers unpaid,
 * comes with the billing work.
 */
public class Purchase {

    private final String originalJson;
    private final String signature;

    public Purchase(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
