/*
 * Wraps a Play Billing client for one-time in-app products, keeping a cache of ProductDetails per
 * product and a map of purchase states that MainActivity reads through isPurchased and isPending.
 * Construction starts the connection, and a successful setup queries product details. Purchases
 * are queried only after those details arrive, so the chain runs setup, details, purchases, then
 * MainActivity.updatePurchases. Each purchase query result rebuilds the state map from scratch and
 * acknowledges any purchased but unacknowledged item along the way. launchPurchaseFlow needs the
 * details cache to be filled already, and a finished flow starts another purchase query before
 * telling MainActivity the transaction ended.
 */
package com.melsanex.mandalakit.util;

import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.melsanex.mandalakit.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Wrapper for the new Google Play Billing Library, making one-time in-app billing easier.
 */
public class OTTBilling implements PurchasesUpdatedListener, PurchasesResponseListener, BillingClientStateListener {

    // Activity that is notified about purchase updates
    MainActivity mMainActivity = null;

    // Billing client, connection, cached data
    private final BillingClient billingClient;

    // A list of all SKUs for in-app products
    private List<String> inAppSkuList;


    // Detailed information for skus
    private final HashMap<String, ProductDetails> productDetailsCache = new HashMap<>();

    // Which SKUs have been purchased / acknowledged etc.
    public enum SkuState {
        /**
         * The states follow a purchase as it moves along; only
         * SKU_STATE_PURCHASED_AND_ACKNOWLEDGED counts as owned for isPurchased.
         */
        SKU_STATE_UNPURCHASED,
        SKU_STATE_PENDING,
        SKU_STATE_PURCHASED,
        SKU_STATE_PURCHASED_AND_ACKNOWLEDGED
    }
    /**
     * Keyed by product id and emptied at the start of every purchase query result, so a product
     * missing from the returned list has no entry and reads as neither purchased nor pending.
     */
    private final HashMap<String, SkuState> skuStates = new HashMap<>();

    // Helper Funcs

    void logDebug(String s) {
        // OTT_BILLING_DEBUG_LOG is a final false field, so every logDebug call does nothing unless
        // it is changed to true.
        if (OTT_BILLING_DEBUG_LOG) {
            Log.d("OTTBilling", s);
        }
    }

    // Debug
    private final boolean OTT_BILLING_DEBUG_LOG = false;


    /**
     *
     * Constructor
     */
    public OTTBilling(MainActivity mainActivity) {
        // Kept for the listener callbacks, which report back through updatePurchases and
        // onTransactionEnded.
        mMainActivity = mainActivity;

        // TODO: Hard Coded SKUs
        inAppSkuList = new ArrayList<>();
        // This is the only product id queried for details and purchases; launchPurchaseFlow,
        // isPurchased and isPending must be given this same string to find anything.
        inAppSkuList.add("mandala_kit_premium");

        // Create the new BillingClient
        billingClient = BillingClient.newBuilder(mMainActivity)
                                                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                                                    .setListener(this)
                                                    .build();

        // Start the client connection. Everything else follows after this function in onBillingSetupFinished
        logDebug("Constructor called.");
        // Must come after billingClient is built; this object is the state listener, so
        // onBillingSetupFinished continues the setup chain.
        startConnection();

    }


    /* **********************************************************************************************
     *
     * Public Methods and Utility Methods
     *
     * ********************************************************************************************* */

    public void startConnection() {
        // Can be called again after onBillingServiceDisconnected, which only logs and does not
        // reconnect by itself.
        billingClient.startConnection(this);
    }

    public void endConnection() {
        billingClient.endConnection();
    }

    /**
     * Reflects only the client's connection, not whether product details or purchase states have
     * loaded yet.
     */
    public boolean isReady() { return billingClient.isReady(); }

    public void queryPurchasesAsync() {
        logDebug("queryPurchasesAsync -> Refreshing Purchases");
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        // The result arrives in onQueryPurchasesResponse because this object is passed as the
        // listener.
        billingClient.queryPurchasesAsync(queryPurchasesParams, this);
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
        logDebug("onQueryPurchasesResponse called!");
        // On error the previous skuStates are left untouched and MainActivity is not notified.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            // Handle the error
            logDebug("onQueryPurchasesResponse -> Problem getting purchases: " + billingResult.getDebugMessage());
        } else {
            logDebug("onQueryPurchasesResponse -> OK!");
            // Handle the result
            onReceivedPurchaseList(purchases, inAppSkuList);
            // Notifies MainActivity after the states are rebuilt; a purchase still awaiting
            // acknowledgement will send a second notification from its acknowledge callback.
            mMainActivity.updatePurchases();
        }
    }

    private void onReceivedPurchaseList(List<Purchase> purchases, List<String> skus) {

        logDebug("onReceivedPurchaseList called! Purchases: " + purchases);

        // Reset the statuses for our skus
        // These final states will be determined by the loop below
        skuStates.clear();

        Set<String> skuReceived = new HashSet<>();

        // A null list is treated like an empty one, so every product ends with no state entry.
        if(purchases != null) {

            for (final Purchase purchase : purchases) {

                for (String skuString : purchase.getProducts()) {
                    skuReceived.add(skuString);
                }


                // Any purchase state other than the three handled cases matches no case and leaves
                // its products without an entry.
                switch (purchase.getPurchaseState()) {
                    case Purchase.PurchaseState.PURCHASED:
                        for(String skuString : purchase.getProducts()) {
                            updateSkuState(skuString, SkuState.SKU_STATE_PURCHASED);
                        }
                        // Example: a new purchase that is PURCHASED but unacknowledged is stored
                        // first as PURCHASED, then overwritten as PENDING here, so isPending
                        // returns true until the acknowledge call succeeds.
                        if (!purchase.isAcknowledged()) {

                            for(String skuString : purchase.getProducts()) {
                                updateSkuState(skuString, SkuState.SKU_STATE_PENDING);
                            }

                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();

                            // The callback runs later, after this method has returned; on success
                            // it upgrades the products to acknowledged and notifies MainActivity
                            // again, and on failure the state stays PENDING until a later query
                            // tries to acknowledge again.
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackPurchaseResult -> {

                                if (ackPurchaseResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    for (String skuString : purchase.getProducts()) {
                                        updateSkuState(skuString, SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED);
                                    }

                                    //TODO: Optionally refresh the purchases immediately!
                                    mMainActivity.updatePurchases();
                                }
                            });

                        } else {
                            // Purchase is acknowledged
                            for(String skuString : purchase.getProducts()) {
                                updateSkuState(skuString, SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED);
                            }
                        }
                        break;
                    // A pending payment reads the same as an unacknowledged purchase through
                    // isPending.
                    case Purchase.PurchaseState.PENDING:
                        for(String skuString : purchase.getProducts()) {
                            updateSkuState(skuString, SkuState.SKU_STATE_PENDING);
                        }
                        break;
                    case Purchase.PurchaseState.UNSPECIFIED_STATE:
                        for(String skuString : purchase.getProducts()) {
                            updateSkuState(skuString, SkuState.SKU_STATE_UNPURCHASED);
                        }

                        break;
                }

            }
        }
        else {
            logDebug("Empty purchase list.");
            // If purchases is null, we expect there are no purchases, so we proceed
            // with the sku states that have already been cleared above.

        }

        logDebug("onReceivedPurchaseList Ended- Sku States are:" + skuStates.toString());

    }

    /**
     * Builds one INAPP product entry per id; the response callback fills productDetailsCache and
     * only then starts the purchase query, so states are refreshed only after the details query
     * succeeds.
     */
    public void queryProductDetails(List<String> skus) {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String sku : skus) {
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Entries with the same product id are replaced; ids the store does not return
                    // keep whatever was cached before.
                    for (ProductDetails details : queryProductDetailsResult.getProductDetailsList()) {
                        productDetailsCache.put(details.getProductId(), details);
                    }
                    refreshPurchases();
                } else {
                    // On failure no purchase query is started, so skuStates stays empty until
                    // refreshPurchases is called from elsewhere.
                    logDebug("product_details_query_error " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                }
            }
        });
    }


    private void updateSkuState(String sku, SkuState newSkuState) {
        logDebug("updateSkuState -> sku " + sku + " newSkuState = " + newSkuState);
        // Later calls for the same sku overwrite earlier ones, so the last state set in the loop
        // wins.
        skuStates.put(sku, newSkuState);
    }

    /**
     * A missing key gives false, as does any state other than acknowledged, so a purchased but
     * unacknowledged product is not yet reported as owned.
     */
    public boolean isPurchased(String sku) {
        // TODO: Log error message if key does not exist.
        return skuStates.containsKey(sku) && skuStates.get(sku) == SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED;
    }

    /**
     * A missing key gives false, the same as any state other than pending.
     */
    public boolean isPending(String sku) {
        // TODO: Log error message if key does not exist.
        return skuStates.containsKey(sku) && skuStates.get(sku) == SkuState.SKU_STATE_PENDING;
    }


    /* **********************************************************************************************
     *
     * Interface: Billing Client State Listener
     *
     * +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */

    // Invoked once the connection response from the play store is received.
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Only a successful setup goes on to the product details query; on failure nothing is
        // retried here.
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
            logDebug("Billing Client Connected...");
            onBillingClientConnected();
        }
        else{
            logDebug("Billing Client NOT Connected... Error!");
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // No reconnection happens here; a caller must use startConnection to restore the client.
        logDebug("Billing Client has been Disconnected...");
    }

    /**
     * If the list is empty the details query is skipped, and because the purchase query is started
     * from that query's callback, no purchase query runs either.
     */
    private void onBillingClientConnected() {
        // TODO: THINK: If connection is disconnected and then reestablished, will it work?
        // Will the product details need to be queried again?

        // Do an asynchronous query for the product details; the purchases are refreshed once it returns.

        if (!inAppSkuList.isEmpty()) {
            // Do a query to get ProductDetails for the in-app products
            queryProductDetails(inAppSkuList);
        }

        // TODO: Query any subscriptions
    }


    /* **********************************************************************************************
     *
     * Query Purchases and Receive them
     *
     * +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */

    // Query for the purchases and invoke the listener upon completion.
    public void refreshPurchases() {
        queryPurchasesAsync();
    }



    /* **********************************************************************************************
     *
     * Purchase
     *
     * +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */

    public void launchPurchaseFlow(MainActivity mainActivity, String purchaseSku, String userId) {
        logDebug("PurchaseFlow began! Sku: " + purchaseSku);

        // Details exist only once queryProductDetails has succeeded for this id.
        ProductDetails skuDetails = productDetailsCache.get(purchaseSku);

        if (skuDetails == null) {
            logDebug("No ProductDetails yet for sku=" + purchaseSku + " (did queryProductDetails finish?)");
            // Returns without error, so the caller gets no sign that the flow did not start.
            return;
        }

        logDebug("Sku details found! " + purchaseSku);


        BillingFlowParams.ProductDetailsParams productDetailsParams =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(skuDetails)
                        .build();


        // userId is attached to the purchase as the account identifier.
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Arrays.asList(productDetailsParams))
                .setObfuscatedAccountId(userId)
                .build();

        // The outcome is delivered to onPurchasesUpdated, since this object is the client's
        // PurchasesUpdatedListener.
        billingClient.launchBillingFlow(mainActivity, flowParams);
    }


    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {


        // Cancelled or failed flows return here without calling onTransactionEnded.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            logDebug("purchase_error " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
            return;
        }


        logDebug("purchases_updated"+ purchases);
        // Instead of reading the purchases passed in, a fresh query rebuilds skuStates and
        // acknowledges the new purchase.
        refreshPurchases();

        // Called right after the query starts, so skuStates may not yet show the new purchase when
        // MainActivity handles this.
        mMainActivity.onTransactionEnded();
    }

}
