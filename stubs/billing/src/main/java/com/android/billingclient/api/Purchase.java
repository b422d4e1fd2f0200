package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for Play Billing's purchase record, whose library is not served here: the purchase's
 * JSON as the store sent it and its signature; the order id and the products are read from that
 * JSON. The billing client stand-in never hands one out; only a test makes one.
 */
public class Purchase {

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getOrderId() {
        return json.optString("orderId", null);
    }

    /** The ids of the products bought: the JSON's "productId", when it has one. */
    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        if (json.has("productId")) products.add(json.optString("productId"));
        return products;
    }
}
