/*
 * Robolectric tests that drive MainActivity against BillingClient's in-memory account. Each test
 * puts purchases into that account through TestAccount, starts the activity and idles the main
 * looper so the posted billing answers run, then checks OTTBilling's SKU states and the buy
 * button. The @After hook empties the static account, which would otherwise carry purchases into
 * the next test.
 */
package com.melsanex.mandalakit;

import static com.melsanex.mandalakit.MainActivity.PREMIUM_SKU;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.TestAccount;
import com.melsanex.mandalakit.util.OTTBilling;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void clearAccount() {
        TestAccount.clear();
    }

    private static void idle() {
        // BillingClient posts its callbacks to the main looper, so nothing it reports is seen
        // until this runs the queued tasks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<MainActivity> start() {
        // setup() takes the activity through create, start and resume; the idle that follows lets
        // the queued connection and purchase answers arrive before any assertion.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    @Test
    public void startOpensTheScreenAndLoadsPurchases() {
        TestAccount.hold(PREMIUM_SKU, Purchase.PurchaseState.PURCHASED, true);
        MainActivity activity = start().get();

        assertNotNull(activity.findViewById(R.id.activity_main));
        assertTrue(activity.mOTTBilling.isReady());
        assertEquals(View.GONE, activity.findViewById(R.id.buy_premium).getVisibility());
    }

    @Test
    public void purchasesBecomeSkuStates() {
        TestAccount.hold(PREMIUM_SKU, Purchase.PurchaseState.PENDING, false);
        TestAccount.hold("acknowledged", Purchase.PurchaseState.PURCHASED, true);
        Purchase unacknowledged = TestAccount.hold("unacknowledged", Purchase.PurchaseState.PURCHASED, false);
        TestAccount.hold("unspecified", Purchase.PurchaseState.UNSPECIFIED_STATE, false);
        MainActivity activity = start().get();
        OTTBilling billing = activity.mOTTBilling;

        assertTrue(billing.isPending(PREMIUM_SKU));
        assertFalse(billing.isPurchased(PREMIUM_SKU));
        View buyPremium = activity.findViewById(R.id.buy_premium);
        assertEquals(View.VISIBLE, buyPremium.getVisibility());
        assertFalse(buyPremium.isEnabled());
        assertTrue(billing.isPurchased("acknowledged"));
        // Loading the purchases acknowledges a purchased but unacknowledged one, and the flag
        // flips on this same held object.
        assertTrue(unacknowledged.isAcknowledged());
        assertTrue(billing.isPurchased("unacknowledged"));
        // A purchase in UNSPECIFIED_STATE counts as neither purchased nor pending.
        assertFalse(billing.isPurchased("unspecified") || billing.isPending("unspecified"));
    }

    @Test
    public void buyingPremiumFromTheScreen() {
        MainActivity activity = start().get();
        OTTBilling billing = activity.mOTTBilling;
        View buyPremium = activity.findViewById(R.id.buy_premium);

        // With an empty account the flow is answered with USER_CANCELED, so nothing becomes
        // purchased and the button stays visible.
        buyPremium.performClick();
        idle();
        assertFalse(billing.isPurchased(PREMIUM_SKU));
        assertEquals(View.VISIBLE, buyPremium.getVisibility());

        // A SKU with no product details starts no flow.
        TestAccount.hold("no_details", Purchase.PurchaseState.PURCHASED, false);
        billing.launchPurchaseFlow(activity, "no_details", "user");
        idle();
        assertFalse(billing.isPurchased("no_details"));

        // Now the account holds premium, so the flow ends in OK with this purchase, which gets
        // acknowledged and hides the button.
        Purchase premium = TestAccount.hold(PREMIUM_SKU, Purchase.PurchaseState.PURCHASED, false);
        buyPremium.performClick();
        idle();
        assertTrue(premium.isAcknowledged());
        assertTrue(billing.isPurchased(PREMIUM_SKU));
        assertEquals(View.GONE, buyPremium.getVisibility());
    }

    @Test
    public void connectionEndsWithTheActivityAndComesBack() {
        TestAccount.hold(PREMIUM_SKU, Purchase.PurchaseState.PURCHASED, true);
        ActivityController<MainActivity> controller = start();
        OTTBilling billing = controller.get().mOTTBilling;

        // destroy() runs onDestroy, which ends the billing connection.
        controller.destroy();
        assertFalse(billing.isReady());

        // A failed query keeps the old states.
        TestAccount.clear();
        // With the connection down, the query answers SERVICE_DISCONNECTED and an empty list, so
        // emptying the account first proves the premium state is the one loaded earlier.
        billing.refreshPurchases();
        idle();
        assertTrue(billing.isPurchased(PREMIUM_SKU));

        billing.startConnection();
        idle();
        assertTrue(billing.isReady());
        // After reconnecting, the states come from the now-empty account, so premium reads as not
        // purchased.
        assertFalse(billing.isPurchased(PREMIUM_SKU));
    }
}
