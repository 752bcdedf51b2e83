// Stand-in for com.android.billingclient.api.SkuDetailsResponseListener (Play billing is not
// served by any registry here).
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
