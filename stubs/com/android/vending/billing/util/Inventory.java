// Stand-in for the Google Play in-app billing helper's Inventory: the sku details and owned
// purchases answered by an inventory query.
package com.android.vending.billing.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Inventory {

    private final Map<String, SkuDetails> mDetails;
    private final List<Purchase> mPurchases;

    Inventory(Map<String, SkuDetails> details, List<Purchase> purchases) {
        mDetails = details;
        mPurchases = purchases;
    }

    public List<String> getAllDetailSkus() {
        return new ArrayList<String>(mDetails.keySet());
    }

    public SkuDetails getSkuDetails(String sku) {
        return mDetails.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchases);
    }
}
