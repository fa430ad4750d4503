package com.android.billingclient.api;

// Test code alone puts purchases into the billing stand-in's account.
public final class TestAccount {

    public static Purchase hold(String product, int purchaseState, boolean acknowledged) {
        Purchase purchase = new Purchase(product, purchaseState, acknowledged, "token-" + BillingClient.account.size());
        BillingClient.account.add(purchase);
        return purchase;
    }

    public static void clear() {
        BillingClient.account.clear();
    }
}
