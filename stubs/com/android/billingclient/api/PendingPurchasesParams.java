/*
 * Stand-in for Google Play Billing, which no registry here serves: not the real library.
 */
package com.android.billingclient.api;

public class PendingPurchasesParams {
    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        public Builder enableOneTimeProducts() { return this; }

        public PendingPurchasesParams build() { return new PendingPurchasesParams(); }
    }
}
