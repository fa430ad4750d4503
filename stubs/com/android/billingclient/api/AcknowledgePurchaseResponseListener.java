/*
 * Stand-in for Google Play Billing, which no registry here serves: not the real library.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
