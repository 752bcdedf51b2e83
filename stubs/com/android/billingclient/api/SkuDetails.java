// Stand-in for com.android.billingclient.api.SkuDetails (Play billing is not served by any registry
// here): a product and its price. The stand-in store lists none.
package com.android.billingclient.api;

public class SkuDetails {

    private final String mSku;
    private final String mPrice;

    SkuDetails(String sku, String price) {
        mSku = sku;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}
