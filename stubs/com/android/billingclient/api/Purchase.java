/**
 * Stand-in for Play Billing's Purchase (no billing service here). Tests make owned purchases
 * with the public constructor; a new one is not acknowledged.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class Purchase {

    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final List<String> products;
    private final int purchaseState;
    private final String purchaseToken;
    boolean acknowledged;

    public Purchase(List<String> products, int purchaseState, String purchaseToken) {
        this.products = new ArrayList<>(products);
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
    }

    /** A snapshot, as the service hands out: a later acknowledgement does not change it. */
    Purchase copy() {
        Purchase copy = new Purchase(products, purchaseState, purchaseToken);
        copy.acknowledged = acknowledged;
        return copy;
    }

    public List<String> getProducts() {
        return products;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
