/** Stand-in for Play Billing's AcknowledgePurchaseResponseListener (no billing service here). */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
