// Stand-in for com.android.billingclient.api.BillingClient (Google Play billing is not served by
// any registry here, and no Play store is reached). It answers "unpaid": no purchases, no priced
// products, and every purchase flow ends with USER_CANCELED. Only a test's own call to
// setPurchasedForTest(sku) makes a product count as bought (then queryPurchases lists it and a
// purchase flow for it answers OK with that purchase).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class BillingClient {

    public static final class BillingResponse {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;

        private BillingResponse() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    /** Products bought; filled only by tests through setPurchasedForTest. */
    private static final Set<String> sPurchasedSkus = new CopyOnWriteArraySet<>();

    private final PurchasesUpdatedListener mListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * TEST ONLY: marks sku as bought in this stand-in store (sku null clears all purchases). Nothing
     * in the app calls it; without it every product stays unpaid.
     */
    public static void setPurchasedForTest(String sku) {
        if (sku == null) {
            sPurchasedSkus.clear();
        } else {
            sPurchasedSkus.add(sku);
        }
    }

    /**
     * Always answers OK on the main looper; the library connects to Play and may report an error
     * or a disconnect.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.OK, purchases(sPurchasedSkus));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        // The stand-in store sells nothing, so it knows no product and no price.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(BillingResponse.OK, new ArrayList<SkuDetails>());
            }
        });
    }

    /**
     * Shows no purchase screen, unlike the library; only the posted answer reaches the listener.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String sku = params.getSku();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
                    return;
                }
                if (sku != null && sPurchasedSkus.contains(sku)) {
                    mListener.onPurchasesUpdated(BillingResponse.OK, purchases(Collections.singleton(sku)));
                } else {
                    mListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
                }
            }
        });
        return BillingResponse.OK;
    }

    private static List<Purchase> purchases(Set<String> skus) {
        List<Purchase> list = new ArrayList<>();
        for (String sku : skus) {
            list.add(new Purchase(sku, "test-order-" + sku, "test-token-" + sku));
        }
        return list;
    }

    public static final class Builder {

        private PurchasesUpdatedListener mListener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }
}
