// Stand-in for the Google Play in-app billing helper's SkuDetails: a catalogue item's price and
// description, and their JSON.
package com.android.vending.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final String mPrice;
    private final String mDescription;
    private final String mJson;

    SkuDetails(String sku, String price, String description) {
        mPrice = price;
        mDescription = description;
        try {
            mJson = new JSONObject().put("productId", sku).put("price", price)
                    .put("description", description).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getPrice() {
        return mPrice;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getOriginalJson() {
        return mJson;
    }
}
