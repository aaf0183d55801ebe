// Stand-in for the Samsung in-app purchase library's PurchaseVo: one paid purchase with a new
// unique id, its JSON and a readable dump.
package com.samsung.android.sdk.iap.lib.vo;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseVo {

    private final String mItemId;
    private final String mPurchaseId;
    private final long mPurchaseDate;
    private final String mPrice;

    public PurchaseVo(String itemId, String price) {
        mItemId = itemId;
        mPurchaseId = UUID.randomUUID().toString();
        mPurchaseDate = System.currentTimeMillis();
        mPrice = price;
    }

    public String getPurchaseId() {
        return mPurchaseId;
    }

    public String getJsonString() {
        try {
            return new JSONObject().put("itemId", mItemId).put("purchaseId", mPurchaseId)
                    .put("purchaseDate", mPurchaseDate).put("price", mPrice).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String dump() {
        return "itemId: " + mItemId + ", purchaseId: " + mPurchaseId
                + ", purchaseDate: " + mPurchaseDate + ", price: " + mPrice;
    }
}
