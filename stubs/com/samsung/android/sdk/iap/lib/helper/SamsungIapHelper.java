// Stand-in for the Samsung in-app purchase helper (SamsungIapHelper). It lists items from a
// catalogue set by setStore and answers payments: unpaid (canceled) unless a test's own
// setStore call says the store is paying.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;

import com.samsung.android.sdk.iap.lib.listener.OnGetItemListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.ItemVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;
import java.util.List;

public class SamsungIapHelper {

    private static SamsungIapHelper sInstance;
    private static List<ItemVo> sCatalogue = new ArrayList<ItemVo>();
    private static boolean sPaying = false;

    // kept as given; it never makes a purchase pass
    private int mMode;

    private SamsungIapHelper() {
    }

    public static SamsungIapHelper getInstance(Context context, int mode) {
        if (sInstance == null) {
            sInstance = new SamsungIapHelper();
        }
        sInstance.mMode = mode;
        return sInstance;
    }

    public static void setStore(List<ItemVo> catalogue, boolean paying) {
        sCatalogue = new ArrayList<ItemVo>(catalogue);
        sPaying = paying;
    }

    public void getItemList(int start, int end, String itemType, int mode,
                            OnGetItemListener listener) {
        ArrayList<ItemVo> items = new ArrayList<ItemVo>();
        for (int i = Math.max(start, 1); i <= Math.min(end, sCatalogue.size()); i++) {
            items.add(sCatalogue.get(i - 1));
        }
        listener.onGetItem(new ErrorVo(0, "Success"), items);
    }

    public void startPayment(String itemId, boolean showSuccessDialog, OnPaymentListener listener) {
        ItemVo item = null;
        for (ItemVo i : sCatalogue) {
            if (i.getItemId().equals(itemId)) {
                item = i;
            }
        }
        if (item == null) {
            listener.onPayment(new ErrorVo(-1, "Item not found"), null);
        } else if (!sPaying) {
            listener.onPayment(new ErrorVo(1, "Payment canceled"), null);
        } else {
            listener.onPayment(new ErrorVo(0, "Success"),
                    new PurchaseVo(item.getItemId(), item.getItemPriceString()));
        }
    }
}
