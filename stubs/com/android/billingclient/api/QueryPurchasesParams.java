/** Stand-in for Play Billing's QueryPurchasesParams (no billing service here). */
package com.android.billingclient.api;

/**
 * Records the type; unlike Play Billing, build() allows none.
 */
public final class QueryPurchasesParams {

    String productType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private final QueryPurchasesParams params = new QueryPurchasesParams();

        public Builder setProductType(String productType) {
            params.productType = productType;
            return this;
        }

        public QueryPurchasesParams build() {
            return params;
        }
    }
}
