// Stand-in for com.android.billingclient.api.BillingFlowParams (Play billing is not served by any
// registry here): which product a purchase flow is for.
package com.android.billingclient.api;

public class BillingFlowParams {

    private String mSku;
    private String mType;

    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getSku() {
        return mSku;
    }

    public static final class Builder {

        private final BillingFlowParams mParams = new BillingFlowParams();

        private Builder() {
        }

        public Builder setSku(String sku) {
            mParams.mSku = sku;
            return this;
        }

        public Builder setType(String type) {
            mParams.mType = type;
            return this;
        }

        public BillingFlowParams build() {
            return mParams;
        }
    }
}
