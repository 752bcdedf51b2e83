// Stand-in for com.android.billingclient.api.BillingClientStateListener (Play billing is not served
// by any registry here).
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
