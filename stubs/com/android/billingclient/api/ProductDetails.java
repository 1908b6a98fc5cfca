/**
 * Stand-in for Play Billing's ProductDetails (no billing service here). Tests make catalog
 * products: a subscription with its offers (one-time details null), or a one-time product with
 * its price (offers null). Prices are in micros: 4990000 for 4.99.
 */
package com.android.billingclient.api;

import java.util.List;

public final class ProductDetails {

    private final String productId;
    private final String productType;
    private final List<SubscriptionOfferDetails> offers;
    private final OneTimePurchaseOfferDetails oneTime;

    /**
     * This constructor is public so tests can build catalog products directly. In Play Billing,
     * instances come only from queryProductDetailsAsync.
     */
    public ProductDetails(String productId, String productType,
                          List<SubscriptionOfferDetails> offers, OneTimePurchaseOfferDetails oneTime) {
        this.productId = productId;
        this.productType = productType;
        this.offers = offers;
        this.oneTime = oneTime;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return offers;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTime;
    }

    public static final class SubscriptionOfferDetails {

        private final String offerToken;
        private final PricingPhases phases = new PricingPhases();

        public SubscriptionOfferDetails(String offerToken, List<PricingPhase> pricingPhaseList) {
            this.offerToken = offerToken;
            this.phases.list = pricingPhaseList;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return phases;
        }
    }

    public static final class PricingPhases {

        private List<PricingPhase> list;

        public List<PricingPhase> getPricingPhaseList() {
            return list;
        }
    }

    /**
     * Only price fields exist here. Play Billing's pricing phase also reports billing period,
     * billing cycle count and recurrence mode.
     */
    public static final class PricingPhase extends Price {

        public PricingPhase(long priceAmountMicros, String priceCurrencyCode, String formattedPrice) {
            super(priceAmountMicros, priceCurrencyCode, formattedPrice);
        }
    }

    public static final class OneTimePurchaseOfferDetails extends Price {

        public OneTimePurchaseOfferDetails(long priceAmountMicros, String priceCurrencyCode, String formattedPrice) {
            super(priceAmountMicros, priceCurrencyCode, formattedPrice);
        }
    }

    abstract static class Price {

        private final long micros;
        private final String currencyCode;
        private final String formattedPrice;

        Price(long micros, String currencyCode, String formattedPrice) {
            this.micros = micros;
            this.currencyCode = currencyCode;
            this.formattedPrice = formattedPrice;
        }

        public long getPriceAmountMicros() {
            return micros;
        }

        public String getPriceCurrencyCode() {
            return currencyCode;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
