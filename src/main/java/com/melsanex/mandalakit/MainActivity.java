/*
 * Shows the main screen and drives its buy-premium button through OTTBilling: a click starts the
 * premium purchase flow, and each SKU-state update hides the button once premium is bought and
 * disables it while that purchase is pending.
 */
package com.melsanex.mandalakit;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.melsanex.mandalakit.util.OTTBilling;

public class MainActivity extends Activity {

    static final String PREMIUM_SKU = "mandala_kit_premium";

    OTTBilling mOTTBilling = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The lambda reads mOTTBilling only when the button is clicked, so creating it after this
        // line is enough; the device's ANDROID_ID goes as the third argument.
        findViewById(R.id.buy_premium).setOnClickListener(v -> mOTTBilling.launchPurchaseFlow(this, PREMIUM_SKU,
                Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)));

        mOTTBilling = new OTTBilling(this);
    }

    @Override
    protected void onDestroy() {
        mOTTBilling.endConnection();
        super.onDestroy();
    }

    // Called by OTTBilling whenever the SKU states change.
    public void updatePurchases() {
        View buyPremium = findViewById(R.id.buy_premium);
        buyPremium.setVisibility(mOTTBilling.isPurchased(PREMIUM_SKU) ? View.GONE : View.VISIBLE);
        buyPremium.setEnabled(!mOTTBilling.isPending(PREMIUM_SKU));
    }

    // The purchase refresh still in flight calls updatePurchases() again when it lands.
    public void onTransactionEnded() {
        updatePurchases();
    }
}
