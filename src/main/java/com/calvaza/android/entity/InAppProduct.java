package com.calvaza.android.entity;

import com.android.billingclient.api.Purchase;

/**
 * A product the user owns, as BillingUtils.launchPurchase takes it to replace a subscription.
 */
public class InAppProduct {
    private final String purchaseToken;

    /**
     * A null purchase, or one without a token, gives an empty token.
     */
    public InAppProduct(Purchase purchase) {
        String token = (purchase != null) ? purchase.getPurchaseToken() : null;
        this.purchaseToken = (token != null) ? token : "";
    }

    /**
     * Never null; "" when the purchase has no token.
     */
    public String getPurchaseToken() {
        return purchaseToken;
    }
}
