/*
 * Stand-in for Google Play Billing, which no registry here serves: not the real library.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
