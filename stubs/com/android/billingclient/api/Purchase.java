// Stand-in for com.android.billingclient.api.Purchase (Play billing is not served by any registry
// here): a bought product. Only purchases set by a test exist (BillingClient.setPurchasedForTest).
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    private final String mSku;
    private final String mOrderId;
    private final String mPurchaseToken;

    /**
     * The library builds a Purchase from JSON and a signature instead.
     */
    Purchase(String sku, String orderId, String purchaseToken) {
        mSku = sku;
        mOrderId = orderId;
        mPurchaseToken = purchaseToken;
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public static class PurchasesResult {

        private final int mResponseCode;
        private final List<Purchase> mPurchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            mResponseCode = responseCode;
            mPurchasesList = purchasesList;
        }

        public int getResponseCode() {
            return mResponseCode;
        }

        public List<Purchase> getPurchasesList() {
            return mPurchasesList;
        }
    }
}
