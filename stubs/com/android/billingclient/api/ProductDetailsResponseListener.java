/** Stand-in for Play Billing's ProductDetailsResponseListener (no billing service here). */
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {

    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult);
}
