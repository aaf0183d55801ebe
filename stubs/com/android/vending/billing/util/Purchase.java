// Stand-in for the Google Play in-app billing helper's Purchase: one paid order with its
// original JSON and signature.
package com.android.vending.billing.util;

public class Purchase {

    private final String mOrderId;
    private final String mSku;
    private final String mOriginalJson;
    private final String mSignature;

    Purchase(String orderId, String sku, String originalJson, String signature) {
        mOrderId = orderId;
        mSku = sku;
        mOriginalJson = originalJson;
        mSignature = signature;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
