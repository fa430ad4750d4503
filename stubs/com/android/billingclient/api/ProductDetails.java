/*
 * Stand-in for Google Play Billing, which no registry here serves: not the real library.
 */
package com.android.billingclient.api;

public class ProductDetails {
    private final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() { return productId; }
}
