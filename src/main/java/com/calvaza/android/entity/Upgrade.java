package com.calvaza.android.entity;

import com.android.billingclient.api.Purchase;
import com.calvaza.android.util.BillingUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's upgrades, decided only by the purchases BillingUtils holds from Play Billing. A
 * purchase still PENDING (not paid yet) unlocks nothing.
 */
public class Upgrade {
    private static final String SKU_PREMIUM = "com.calvaza.iwtmaster.cityguidesnarticles";
    private static final String SKU_GUIDES = "com.calvaza.iwtmaster.cityguides";
    private static final String SKU_ARTICLES = "com.calvaza.iwtmaster.articles";

    /**
     * True when the all-inclusive subscription (guides and articles) is among the purchases.
     */
    public static boolean isUserPremium() {
        return isPurchased(SKU_PREMIUM);
    }

    /**
     * True when the all-guides subscription is among the purchases.
     */
    public static boolean isGuideUnlocked() {
        return isPurchased(SKU_GUIDES);
    }

    /**
     * True when the all-articles subscription is among the purchases.
     */
    public static boolean isArticleUnlocked() {
        return isPurchased(SKU_ARTICLES);
    }

    @SuppressWarnings("unchecked")
    private static boolean isPurchased(String sku) {
        List<Purchase> held = BillingUtils.getPurchaseList();
        List<Purchase> paid = new ArrayList<>();
        if (held != null) {
            // A copy, so an update refilling the shared list cannot change it mid-loop.
            for (Purchase p : new ArrayList<>(held)) {
                if (p != null && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    paid.add(p);
                }
            }
        }
        return BillingUtils.hasPurchase(paid, sku);
    }
}
