/*
 * Stand-in for Google Play Billing, which no registry here serves: not the real library. It is no
 * billing service: it answers from the purchases that the account on this device holds, which are
 * none (unpaid) unless a test puts one in, and it answers every call later on the main thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    // The purchases that the account holds; only tests put one in.
    static final List<Purchase> account = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() { return new BillingClient(listener); }
    }

    private BillingResult result(int responseCode) {
        return new BillingResult(responseCode, responseCode == BillingResponseCode.OK ? "" : "response code " + responseCode);
    }

    private BillingResult connectionResult() {
        return result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public void startConnection(BillingClientStateListener listener) {
        // Setup always succeeds in this stub; the real client can report an error code or later
        // call onBillingServiceDisconnected, which is never called here.
        mainHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() { return ready; }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        BillingResult billingResult = connectionResult();
        List<ProductDetails> productDetailsList = new ArrayList<>();
        if (ready) {
            // Every requested id gets details here, whereas the real query leaves out ids that
            // Play does not know.
            for (QueryProductDetailsParams.Product product : params.productList) {
                productDetailsList.add(new ProductDetails(product.productId));
            }
        }
        QueryProductDetailsResult queryResult = new QueryProductDetailsResult(productDetailsList);
        mainHandler.post(() -> listener.onProductDetailsResponse(billingResult, queryResult));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        BillingResult billingResult = connectionResult();
        List<Purchase> purchases = ready ? new ArrayList<>(account) : Collections.emptyList();
        mainHandler.post(() -> listener.onQueryPurchasesResponse(billingResult, purchases));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult billingResult = connectionResult();
        if (ready) {
            billingResult = result(BillingResponseCode.ITEM_NOT_OWNED);
            for (Purchase purchase : account) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    purchase.acknowledged = true;
                    billingResult = result(BillingResponseCode.OK);
                }
            }
        }
        BillingResult answer = billingResult;
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(answer));
    }

    // The flow ends in a purchase only where the account already holds one of the product;
    // otherwise the user is taken to have cancelled.
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : account) {
            if (purchase.getProducts().contains(productId)) {
                purchases.add(purchase);
            }
        }
        BillingResult launchResult = connectionResult();
        BillingResult billingResult = !ready ? launchResult
                : result(purchases.isEmpty() ? BillingResponseCode.USER_CANCELED : BillingResponseCode.OK);
        List<Purchase> updated = billingResult.getResponseCode() == BillingResponseCode.OK ? purchases : null;
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(billingResult, updated));
        return launchResult;
    }
}
