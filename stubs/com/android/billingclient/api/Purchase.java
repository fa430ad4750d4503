/*
 * Stand-in for Google Play Billing, which no registry here serves: not the real library.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String product;
    private final int purchaseState;
    /**
     * acknowledgePurchase sets this in place; a real Purchase object keeps the state it was
     * received with.
     */
    boolean acknowledged;
    private final String purchaseToken;

    Purchase(String product, int purchaseState, boolean acknowledged, String purchaseToken) {
        this.product = product;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
        this.purchaseToken = purchaseToken;
    }

    public List<String> getProducts() { return Collections.singletonList(product); }

    public int getPurchaseState() { return purchaseState; }

    public boolean isAcknowledged() { return acknowledged; }

    public String getPurchaseToken() { return purchaseToken; }
}
