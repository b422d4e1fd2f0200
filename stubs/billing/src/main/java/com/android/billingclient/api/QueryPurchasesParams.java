package com.android.billingclient.api;

/**
 * Stands in for Play Billing's parameters of a purchases query: the kind of product asked for.
 */
public class QueryPurchasesParams {

    final String productType;

    QueryPurchasesParams(String productType) {
        this.productType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String productType;

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams(productType);
        }
    }
}
