// Stand-in for the Google Play in-app billing helper (IabHelper). It answers from a catalogue
// set by setStore, opens the store's purchase screen, and keeps owned purchases until consumed.
// Purchases pass only when a test's own setStore call says the store is paying.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private static Map<String, String[]> sCatalogue = new HashMap<String, String[]>();
    private static boolean sPaying = false;
    // owned purchases by order id, shared by all helpers until consumed
    private static final Map<String, Purchase> sOwned = new LinkedHashMap<String, Purchase>();

    private int mRequestCode;
    private String mSku;
    private String mPayload;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * The context and key are ignored here, whereas the real helper keeps the key to verify
     * purchase signatures.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public static void setStore(Map<String, String[]> catalogue, boolean paying) {
        sCatalogue = new HashMap<String, String[]>(catalogue);
        sPaying = paying;
        sOwned.clear();
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        // Answers success at once on the caller's thread, whereas the real helper first binds to
        // the Play billing service and answers later.
        listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        List<String> skus = new ArrayList<String>();
        for (Purchase p : sOwned.values()) {
            skus.add(p.getSku());
        }
        queryInventoryAsync(true, skus, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    QueryInventoryFinishedListener listener) {
        Map<String, SkuDetails> details = new LinkedHashMap<String, SkuDetails>();
        if (querySkuDetails && moreSkus != null) {
            for (String sku : moreSkus) {
                String[] item = sCatalogue.get(sku);
                if (item != null) {
                    details.put(sku, new SkuDetails(sku, item[0], item[1]));
                }
            }
        }
        Inventory inv = new Inventory(details, new ArrayList<Purchase>(sOwned.values()));
        // The listener is called synchronously, whereas the real helper runs the query on a
        // background thread and posts the answer.
        listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inv);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String payload) {
        if (!sCatalogue.containsKey(sku)) {
            listener.onIabPurchaseFinished(new IabResult(4, "Item unavailable"), null);
            return;
        }
        mRequestCode = requestCode;
        mSku = sku;
        mPayload = payload;
        mPurchaseListener = listener;
        act.startActivityForResult(
                new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku),
                requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mPurchaseListener == null || requestCode != mRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        String sku = mSku;
        String payload = mPayload;
        dispose();

        if (!sPaying || resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(-1005, "User canceled."), null);
            return true;
        }
        Purchase purchase;
        try {
            String orderId = "order-" + UUID.randomUUID();
            JSONObject json = new JSONObject();
            json.put("orderId", orderId);
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("developerPayload", payload);
            String original = json.toString();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(original.getBytes("UTF-8"));
            // The signature is a Base64 SHA-256 digest of the JSON rather than one made with the
            // store's key, and nothing here verifies it.
            purchase = new Purchase(orderId, sku, original,
                    Base64.encodeToString(digest, Base64.NO_WRAP));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        sOwned.put(purchase.getOrderId(), purchase);
        listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
        return true;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        if (sOwned.remove(purchase.getOrderId()) != null) {
            listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku " + purchase.getSku()));
        } else {
            listener.onConsumeFinished(purchase, new IabResult(8, "Item not owned"));
        }
    }

    public void dispose() {
        mSku = null;
        mPayload = null;
        mPurchaseListener = null;
    }
}
