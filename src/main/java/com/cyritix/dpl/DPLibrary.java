/*
 * Connects an Android game to Google Play billing, Samsung in-app purchase, Google Play Games
 * sign-in, achievements and leaderboards, GCM push registration, and local and shown
 * notifications, all through one shared instance. The host activity calls init first and then
 * forwards onStart, onStop and onActivityResult here. Store results come back as JSON strings
 * through the DPListener given to init, whichever store they came from. The Google Play billing
 * methods keep two caches: products keyed by product id and unconsumed purchases keyed by order
 * id. Those caches must be filled by iabBegin and iabProducts before iabPurchase and iabConsume
 * can find anything in them.
 */
package com.cyritix.dpl;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.games.GameHelper;
import com.samsung.android.sdk.iap.lib.helper.SamsungIapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnGetItemListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.ItemVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in results from GameHelper and item-list and payment results from the Samsung helper arrive
 * on this instance because it implements their listener interfaces.
 */
public class DPLibrary implements GameHelper.GameHelperListener,
        OnGetItemListener,
        OnPaymentListener
{
    private static final String TAG = "DPL";

    // request codes
    static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    static final int AUTH_REQUEST = 7000;
    /**
     * Resolves to 7001; the Play Games screens return here through onActivityResult.
     */
    static final int SHOW_ACHIEVEMENT_REQUEST = AUTH_REQUEST + 1;
    /**
     * Resolves to 7002.
     */
    static final int SHOW_LEADERBOARD_REQUEST = AUTH_REQUEST + 2;
    /**
     * Equals RESULT_RECONNECT_REQUIRED in value, but one is a request code and the other a result
     * code, so onActivityResult never compares them with each other.
     */
    static final int IN_APP_BILLING_REQUEST = 10001;

    // result code of the Play Games screens when the user signed out there
    static final int RESULT_RECONNECT_REQUIRED = 10001;

    /**
     * Created lazily by getInstance and shared by every caller after that.
     */
    private static DPLibrary _instance = null;

    private Activity _activity = null;
    private DPListener _listener = null;
    private GameHelper _helper = null;

    private GoogleCloudMessaging _gcm = null;

    // In Game Purchases Data
    private boolean _iabSetup = false;
    /**
     * Created anew by each iabBegin call and set to null by iabEnd and dispose.
     */
    private IabHelper _iabHelper = null;
    /**
     * Keyed by product id and filled by both inventory listeners; iabPurchase and
     * iabReceiptFromPurchase look products up here.
     */
    private Map<String, SkuDetails> _iabProducts = null;
    /**
     * Keyed by order id; a purchase stays here from purchase or inventory until a consume
     * succeeds.
     */
    private Map<String, Purchase> _iabPurchases = null;

    // Samsung Purchases Data
    private boolean _samsungIabSetup = false;
    private SamsungIapHelper _samsungIabHelper = null;
    private ArrayList<ItemVo> _samsungIabProducts = null;
    /**
     * Holds only the most recent Samsung purchase, replaced on each successful payment.
     */
    private PurchaseVo _samsungIabPurchases = null;
    private ErrorVo _errorVo;
    private String _samsungAppID;

    // Toast handle for toasting notifications
    private static Toast toast;

    private DPLibrary() {}

    /**
     * There is no locking, so the first call is expected on the UI thread, before any background
     * work.
     */
    public static DPLibrary getInstance() {
        if (_instance == null) {
            _instance = new DPLibrary();
        }
        return _instance;
    }

    /**
     * _activity must be set before anything else, because the Play Services check, GCM and
     * GameHelper creation all use it.
     */
    public void init(Activity activity, DPListener listener) {
        _activity = activity;
        _listener = listener;

        // GCM registration is skipped whenever Play Services are unavailable; the check may show a
        // resolution dialog in that case.
        if (checkPlayServices()) {
            _gcm = GoogleCloudMessaging.getInstance(_activity);
            gcmRegisterInBackground();
        }

        // getGameHelper also guards against null, so a GameHelper created before init is reused
        // rather than replaced.
        if (_helper == null) {
            getGameHelper();
        }
        // The helper needs setup before onStart, so init must run before the activity forwards its
        // lifecycle calls.
        _helper.setup(this);
    }

    public void dispose() {
        if (_iabHelper != null) {
            _iabHelper.dispose();
            _iabHelper = null;
        }
    }

    /**
     * The host activity must forward every result here, or purchases, Play Services dialogs and
     * Play Games screens never report back.
     */
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," +
                resultCode + "," + data);

        // Billing gets the first chance; handleActivityResult returns true only for the billing
        // request it is waiting on, and the game helper sees only the results billing did not
        // consume.
        if (_iabHelper != null && _iabHelper.handleActivityResult(
                requestCode, resultCode, data)) {
            // Handled by InApp Billing
            Log.d(TAG, "onActivityResult handled by IABUtil.");

        } else {
            // Signing out from an achievement or leaderboard screen returns code 10001 to request
            // 7001 or 7002, and the client is disconnected before the helper processes the result.
            if ((requestCode == SHOW_ACHIEVEMENT_REQUEST ||
                    requestCode == SHOW_LEADERBOARD_REQUEST) &&
                    resultCode == RESULT_RECONNECT_REQUIRED) {
                // The user has requested a sign-off from the achievement or
                // leaderboard screen. Disconnect the client.
                Log.d(TAG, "RESULT_RECONNECT_REQUIRED");
                _helper.disconnect();
            }
            _helper.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Requires init, since _helper is null until then.
     */
    public void onStart() {
        _helper.onStart(_activity);
    }

    public void onStop() {
        _helper.onStop();
    }

    /**
     * Returns null when the package lookup fails, because the exception is swallowed and version
     * keeps its initial value.
     */
    public String getBundleVersion() {
        String version = null;
        try {
            PackageManager pkm = _activity.getPackageManager();
            PackageInfo pki = pkm.getPackageInfo(_activity.getPackageName(), 0);
            version = pki.versionName;
        } catch (Exception e) { }
        return version;
    }

    // google cloud messaging part
    public boolean checkPlayServices() {
        // Any result other than SUCCESS returns false; only user-recoverable errors also show a
        // dialog, whose result returns with request 9000.
        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(_activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, _activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            // Unrecoverable errors return false with nothing shown to the user.
            return false;
        }
        return true;
    }

    // GCM: Register ID in background for push notifications
    public void gcmRegisterInBackground() {

        Log.e(TAG, "!!! Register In Background !!!");

        // get project id from the application meta-data
        String pid;
        try {
            PackageManager pm = _activity.getPackageManager();
            String packageName = _activity.getPackageName();
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            // The GCM sender id comes from the application meta-data entry
            // com.cyritix.dpl.ProjectID.
            pid = appInfo.metaData.getString("com.cyritix.dpl.ProjectID");
        } catch (Exception e) {
            // Any failure, including an absent meta-data bundle, ends registration silently, with
            // no listener call.
            return;
        }

        Log.e(TAG, "!!! Project ID: " + pid + " !!!");

        final String projectID = pid;

        // register blocks on network I/O, so it runs on the AsyncTask worker thread and not on the
        // UI thread.
        new AsyncTask() {
            @Override
            protected String doInBackground(Object[] params) {
                String msg;
                try {
                    // On success the listener's onGcmRegister runs on this worker thread, not on
                    // the UI thread; on IOException the listener is not called and only a log line
                    // remains.
                    String regId = _gcm.register(projectID);
                    msg = "Device registered, registration ID=" + regId;

                    // Hand the registration ID over to the listener.
                    gcmSendRegistrationId(regId);

                } catch (IOException ex) {
                    msg = "Error: " + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(Object msg) {
                // Runs on the UI thread and logs either the registration id message or the error
                // text.
                Log.d(TAG, msg.toString());
            }
        }.execute(null, null, null);
    }

    public void gcmSendRegistrationId(String regId) {
        _listener.onGcmRegister(regId);
    }

    public void cancelLocalNotifications() {
        // Clears scheduled notifications through AlarmService, then removes every notification
        // this app has already posted.
        AlarmService.cancelLocalNotifications(_activity.getApplicationContext());

        NotificationManager nm = (NotificationManager)_activity
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    // scheduling a new local notification
    public void registerLocalNotification(int delaySec, String msg) {
        // The delay is in seconds and is passed along unchanged with the message text.
        AlarmService.scheduleLocalNotification(
                _activity.getApplicationContext(), delaySec, msg);
    }

    public static void showToastMessage(final IntentService service, final Handler handler, final String msg) {
        // The Toast is created and shown on the handler's thread, which lets an IntentService
        // worker thread call this method.
        handler.post(new Runnable() {
            public void run() {
                // One static Toast is reused, so a new message replaces the text of the one on
                // screen instead of queueing another.
                if (toast == null) {
                    toast = Toast.makeText(service.getApplicationContext(), "",
                            Toast.LENGTH_SHORT);
                }
                toast.setText(msg);
                toast.show();
            }
        });
    }

    public static void showNotification(IntentService service, String message) {
        NotificationManager notificationManager =
                (NotificationManager)service.getSystemService(
                        Context.NOTIFICATION_SERVICE);

        Resources r = service.getResources();

        PackageManager pm = service.getPackageManager();
        String packageName = service.getPackageName();

        // Tapping the notification opens the app's launcher activity; the flags bring an existing
        // instance to the front rather than stacking a new one.
        Intent notificationIntent = pm.getLaunchIntentForPackage(packageName);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 and flags 0 mean every notification shares one PendingIntent for the
        // launch intent.
        PendingIntent pi = PendingIntent.getActivity(service.getApplicationContext(),
                0, notificationIntent, 0);

        Date now = new Date();
        // The id is the low 32 bits of the current millisecond time; for example, 4294967396 ms
        // gives 100. Notifications posted in different milliseconds usually get different ids, so
        // they do not replace each other.
        int uid = (int)now.getTime();

        // Wake the screen up
        PowerManager powerManager = (PowerManager)service.getSystemService(
                Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
        // The timeout releases the wake lock after 5000 ms, so no explicit release follows.
        wakeLock.acquire(5000);

        int smallIconId = r.getIdentifier(
                "ic_action_sway_notification_s", "drawable", packageName);
        int largeIconId = r.getIdentifier(
                "ic_action_sway_notification_l", "drawable", packageName);

        // getIdentifier returns 0 when no drawable has that name, and then the app_icon drawable
        // is used for either icon.
        if (largeIconId == 0) {
            largeIconId = r.getIdentifier(
                    "app_icon", "drawable", packageName);
        }

        if (smallIconId == 0) {
            smallIconId = r.getIdentifier(
                    "app_icon", "drawable", packageName);
        }

        // The large icon is decoded from the resolved drawable id.
        Bitmap largeIcon = BitmapFactory.decodeResource(r, largeIconId);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(service);

        builder.setContentIntent(pi);
        builder.setSmallIcon(smallIconId);
        builder.setLargeIcon(largeIcon);
        builder.setAutoCancel(true);

        builder.setTicker(message);
        builder.setContentTitle(
                service.getApplicationInfo().loadLabel(pm));
        builder.setContentText(message);

        builder.setDefaults(Notification.DEFAULT_VIBRATE);
        // This call replaces the defaults set on the line above, so the notification both vibrates
        // and plays the default sound.
        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);

        // The big-text style lets a long message expand in full instead of being cut to one line.
        NotificationCompat.BigTextStyle n = new NotificationCompat.BigTextStyle();
        n.bigText(message);
        builder.setStyle(n);

        // All of this app's notifications share one group named after the package; none is marked
        // as the summary.
        builder.setGroup(packageName);
        builder.setGroupSummary(false);

        Notification notification = builder.build();
        notificationManager.notify(uid, notification);

        Log.d(TAG, "Show notification with UID: " + uid);
    }

    // In-App Billing Part
    private void onProductsComplete(String products) {

        // Each of these forwarders passes straight to the listener from init, on whatever thread
        // the store callback arrived.
        _listener.onProductsComplete(products);
    }

    private void onProductsFail(String err) {

        _listener.onProductsFail(err);
    }

    private void onPurchaseComplete(String receipt) {

        _listener.onPurchaseComplete(receipt);
    }

    private void onPurchaseCancel(String err) {

        _listener.onPurchaseCancel(err);
    }

    private void onPurchaseFail(String err) {

        _listener.onPurchaseFail(err);
    }

    // Google Play InApp Billing methods

    public void iabBegin(String publicKey) {

        Log.d(TAG, "IAB BEGIN");

        // Calling iabBegin again replaces the helper and empties both caches.
        _iabHelper = new IabHelper(_activity, publicKey);
        _iabProducts = new HashMap<String, SkuDetails>();
        _iabPurchases = new HashMap<String, Purchase>();

        _iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

            public void onIabSetupFinished(IabResult result) {
                // On failure only a log line is written; _iabSetup stays false, so later
                // iabProducts and iabPurchase calls report the not-initialized error.
                if (result.isFailure()) {
                    Log.e(TAG, "Cannot Initialize IAB");
                    return;
                }

                // The flag is set and the first inventory query started on the UI thread, where
                // IabHelper expects its async calls.
                _activity.runOnUiThread(new Runnable() {
                    public void run() {
                        _iabSetup = true;
                        _iabHelper.queryInventoryAsync(iabQueryInventoryFinishedListener);
                    }
                });
            }
        });
    }

    public void iabProducts(final String[] productIDs) {

        // Fails at once, without a query, until setup has finished.
        if (!_iabSetup) {
            onProductsFail("IAB Didn't Initialized!");
            return;
        }

        // Details are requested only for the given ids; results go to
        // iabQueryProductsFinishedListener, which fills _iabProducts and reports JSON.
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                _iabHelper.queryInventoryAsync(true,
                        Arrays.asList(productIDs),
                        iabQueryProductsFinishedListener);
            }
        });
    }

    public void iabPurchase(String productID) {

        if (!_iabSetup) {
            onPurchaseFail("IAB Didn't Initialized!");
            return;
        } else if (!_iabProducts.containsKey(productID)) {
            onPurchaseFail("Call Products first!");
            return;
        }

        // The developer payload sent with the purchase is empty.
        String payload = "";

        Log.d(TAG, "Purchase " + productID);

        _iabHelper.launchPurchaseFlow(_activity, productID,
                IN_APP_BILLING_REQUEST,
                new IabHelper.OnIabPurchaseFinishedListener() {
                    public void onIabPurchaseFinished(IabResult result,
                                                      Purchase purchase) {
                        Log.d(TAG, "Purchase finished: " + result +
                                ", purchase: " + purchase);

                        if (result.isFailure()) {
                            // A response of -1005 is reported as a cancel; any other failure is
                            // reported as a fail.
                            if (result.getResponse() == -1005) {
                                onPurchaseCancel(result.getMessage());
                            } else {
                                onPurchaseFail(result.getMessage());
                            }
                        } else {
                            String orderID = purchase.getOrderId();
                            // The purchase is kept by order id so that iabConsume can find it
                            // later; it is not consumed here.
                            _iabPurchases.put(orderID, purchase);
                            onPurchaseComplete(iabReceiptFromPurchase(purchase));
                        }
                    }
                },
                payload);
    }

    private IabHelper.OnConsumeFinishedListener iabConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
                public void onConsumeFinished(Purchase purchase,
                                              IabResult result) {
                    // A failed consume leaves the purchase in the cache, so iabConsume can be
                    // called again for the same order id.
                    if (!result.isFailure()) {
                        // Remove from inventory after consume succedeed
                        String orderID = purchase.getOrderId();
                        _iabPurchases.remove(orderID);
                    }
                }
            };

    private final IabHelper.QueryInventoryFinishedListener
        iabQueryInventoryFinishedListener = new
            IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inv) {
            // A failed query is dropped without any listener call.
            if (!result.isFailure()) {

                // update the lists of available products
                for (String productID : inv.getAllDetailSkus()) {
                    SkuDetails details = inv.getSkuDetails(productID);
                    _iabProducts.put(productID, details);
                }
                // update pending purchases
                List<Purchase> purchases = inv.getAllPurchases();
                // Product details are stored first because iabReceiptFromPurchase looks the
                // purchase's product up in _iabProducts.
                for (Purchase purchase : purchases) {
                    String orderID = purchase.getOrderId();
                    _iabPurchases.put(orderID, purchase);

                    // Each owned, unconsumed purchase is reported as complete again on every
                    // iabBegin, so the caller must consume each one once it has been granted, or
                    // it arrives again next time.
                    onPurchaseComplete(iabReceiptFromPurchase(purchase));
                }
            }
        }
    };

    private final IabHelper.QueryInventoryFinishedListener
        iabQueryProductsFinishedListener = new
            IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inv) {
            // Unlike the startup inventory query, a failure here reaches the listener.
            if (result.isFailure()) {
                onProductsFail(result.getMessage());
            } else {
                // update the list of available products
                for (String productID : inv.getAllDetailSkus()) {
                    SkuDetails details = inv.getSkuDetails(productID);
                    _iabProducts.put(productID, details);
                }
                Log.d(TAG, "Query products finished: " + result.getMessage() +
                        ", inventory: " + inv.getAllDetailSkus());

                // The JSON covers only the products in this query, not the whole cache.
                onProductsComplete(iabProductsFromInvetory(inv));
            }
        }
    };

    public String iabProductsFromInvetory(Inventory inv) {
        String products = null;
        try {
            // For products a and b the result looks like {"a":{"price":"…","desc":"…"},"b":{…}},
            // with the price as the store's formatted string. It returns null if a JSONException
            // occurs.
            JSONObject rootObject = new JSONObject();

            List<String> productIDs = inv.getAllDetailSkus();
            for (String prodID : productIDs) {
                SkuDetails details = inv.getSkuDetails(prodID);

                JSONObject detailObject = new JSONObject();
                detailObject.put("price", details.getPrice());
                detailObject.put("desc", details.getDescription());

                rootObject.put(prodID, detailObject);
            }
            products = rootObject.toString();

        } catch (JSONException e) { }
        return products;
    }

    public String iabReceiptFromPurchase(Purchase purchase) {
        String receipt = null;
        try {
            JSONObject object = new JSONObject();
            // data and product are put as strings, so the receipt nests escaped JSON text that the
            // receiver has to parse a second time.
            object.put("data", purchase.getOriginalJson());
            object.put("signature", purchase.getSignature());

            // The product's details must already be cached, from a products query or the startup
            // inventory, for the product field to be filled.
            SkuDetails details = _iabProducts.get(purchase.getSku());
            object.put("product", details.getOriginalJson());

            receipt = object.toString();

        } catch (JSONException e) {
        }
        return receipt;
    }

    public void iabConsume(final String orderID) {
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                // Check if the purchase is in the list
                Purchase purchase = _iabPurchases.get(orderID);

                // An unknown order id, including one whose consume already succeeded, is ignored
                // with no callback.
                if (purchase != null) {
                    _iabHelper.consumeAsync(purchase,
                            iabConsumeFinishedListener);
                }
            }
        });
    }

    public void iabEnd() {

        // The helper is disposed only if setup completed; the fields are reset either way, so
        // iabBegin must run again before any billing call.
        if (_iabHelper != null && _iabSetup) {
            _iabHelper.dispose();
        }
        // Reset so that iabProducts and iabPurchase report not-initialized after the end.
        _iabSetup = false;
        _iabHelper = null;
        _iabProducts = null;
        _iabPurchases = null;
    }

    // Samsung Seller Api InApp Billing methods

    public void setSamsungIabProducts(ArrayList<ItemVo> products)
    {
        // The Samsung products list is reported in the same JSON shape as Google Play's, so the
        // listener can parse results from both stores the same way.
        _samsungIabProducts = products;

        onProductsComplete(SamsungIabProductsFromItemVoList(products));
    }

    public void setSamsungIabPurchases(PurchaseVo purchases)
    {
        // Each successful payment replaces the stored purchase and sends a receipt to
        // onPurchaseComplete.
        _samsungIabPurchases = purchases;

        onPurchaseComplete(SamsungIabPurchaseFromPurchaseVo(purchases));
    }

    public String SamsungIabPurchaseFromPurchaseVo(PurchaseVo res)
    {
        String receipt = null;
        try {
            JSONObject object = new JSONObject();
            object.put("data", res.getJsonString());
            // The signature field holds the purchase id, and product holds the PurchaseVo dump
            // text; data holds its JSON string.
            object.put("signature", res.getPurchaseId());
            object.put("product", res.dump());

            receipt = object.toString();

        } catch (JSONException e) {
        }
        return receipt;
    }

    /**
     * Entries are keyed by item id, the id that SamsungIabPurchase takes.
     */
    public String SamsungIabProductsFromItemVoList(ArrayList<ItemVo> res)
    {
        String products = null;
        try {
            // Items sharing an id overwrite each other, since JSONObject.put replaces an existing
            // key; null comes back on JSONException.
            JSONObject rootObject = new JSONObject();

            for (ItemVo product : res){
                JSONObject detailObject = new JSONObject();
                detailObject.put("price",product.getItemPriceString());
                detailObject.put("desc", product.getItemDesc());
                rootObject.put(product.getItemId(), detailObject);
            }
            products = rootObject.toString();

        } catch (JSONException e) {
        }
        return products;
    }

    public void SamsungIabBegin(int mode)
    {
        Log.d(TAG, "SamsungIAB BEGIN");
        Log.i("SAMSUNG", "Mode : " + String.valueOf(mode));
        // The mode is passed to the Samsung helper unchanged; setup is marked done right away,
        // with no asynchronous handshake.
        _samsungIabHelper = SamsungIapHelper.getInstance(_activity.getApplicationContext(), mode);
        // The setup flag stays true from then on; no method here clears it.
        _samsungIabSetup = true;
    }

    public void SamsungIabProducts(String[] productIDs, int start, int length, String group, int mode)
    {
        if (!_samsungIabSetup) {
            onProductsFail("IAB Didn't Initialized!");
            return;
        }

        Log.i("SAMSUNG", "Mode : " + String.valueOf(mode));
        // Paging by start and length, the item group and the mode go to the Samsung helper; the
        // result comes back through onGetItem.
        _samsungIabHelper.getItemList(start, length, group, mode, this);
    }

    public void SamsungIabPurchase(String productID,boolean status)
    {

        if (!_samsungIabSetup) {
            onPurchaseFail("IAB Didn't Initialized!");
            return;
        }

        Log.d(TAG, "Purchase " + productID);

        // The status flag is passed through unchanged; the outcome comes back through onPayment.
        _samsungIabHelper.startPayment(productID, status, this);
    }

    @Override
    public void onGetItem(ErrorVo _errorVo, final ArrayList<ItemVo> _itemList) {

        Log.i("SAMSUNG", "in Callback!!");

        // The _errorVo parameter shadows the field of the same name, so the field is untouched
        // here. Error code 0 with a non-empty list reports the products; everything else reports a
        // products failure.
        if ( _errorVo != null && _errorVo.getErrorCode() == 0 ) {
            Log.i("SAMSUNG", "iap product error none!");
            if (_itemList != null && _itemList.size() > 0) {
                Log.i("SAMSUNG", "iap product exists!");
                setSamsungIabProducts(_itemList);
            } else {
                // Code 0 with an empty or null list is still reported as a failure, carrying the
                // error's own string.
                onProductsFail(_errorVo.getErrorString());
            }
        } else {
            onProductsFail(_errorVo.getErrorString());
        }
    }

    @Override
    public void onPayment(ErrorVo _errorVo, PurchaseVo _purchaseVo) {

        // Code 0 counts as success and code 1 as a cancel; any other code is reported as a
        // purchase failure.
        if ( _errorVo != null && _errorVo.getErrorCode() == 0 ) {
            setSamsungIabPurchases(_purchaseVo);

        } else if ( _errorVo != null && _errorVo.getErrorCode() == 1) {
            onPurchaseCancel(_errorVo.getErrorString());
        } else {
            onPurchaseFail(_errorVo.getErrorString());
        }

   }

    // Google Play Game Services methods

    private String getSignInInfo(String token,
                                 String userID,
                                 String accountName) {
        String info = null;
        try {
            JSONObject object = new JSONObject();
            // Android's JSONObject removes a key whose value is put as null, so a null token, user
            // id or account name is left out of the JSON instead of appearing as null.
            object.put("token", token);
            object.put("user_id", userID);
            object.put("account_name", accountName);

            info = object.toString();

        } catch (JSONException e) {
            Log.e(TAG, "getSignInInfo exception: " + e);
        }
        return info;
    }

    public GameHelper getGameHelper() {
        if (_helper == null) {
            // Uses _activity, so it must not be called before init sets it.
            _helper = new GameHelper(_activity, 3);

            _helper.enableDebugLog(true);
        }
        return _helper;
    }

    protected GoogleApiClient getApiClient() {
        // any client... do not care
        return GameHelper.getApiClient();
    }

    protected GoogleApiClient getApiClientForGame() {
        return GameHelper.getApiClientForGame();
    }

    protected boolean isSignedIn() {
        return _helper.isSignedIn();
    }

    protected void beginUserInitiatedSignIn() {
        _helper.beginUserInitiatedSignIn();
    }

    protected void signOut() {
        _helper.signOut();
    }

    protected void showAlert(String message) {
        _helper.makeSimpleDialog(message).show();
    }

    protected void showAlert(String title, String message) {
        _helper.makeSimpleDialog(title, message).show();
    }

    protected void setAchievement(String achievementId, int value) {
        // Achievement and leaderboard updates made while signed out are dropped silently and not
        // queued.
        if (isSignedIn()) {
            Games.Achievements.setSteps(
                    getApiClientForGame(), achievementId, value);
        }
    }

    protected void incrAchievement(String achievementId, int value) {
        if (isSignedIn()) {
            Games.Achievements.increment(
                    getApiClientForGame(), achievementId, value);
        }
    }

    protected void unlockAchievement(String achievementId) {
        if (isSignedIn()) {
            Games.Achievements.unlock(
                    getApiClientForGame(), achievementId);
        }
    }

    protected void showAchievements() {
        if (!isSignedIn()) {
            // When the user is signed out, this starts the connection instead of opening the
            // screen; the caller has to call again after sign-in succeeds.
            _helper.onStart(_activity);
        } else {
            Intent intent = Games.Achievements.getAchievementsIntent(
                    getApiClientForGame());
            // If the user signs out on this screen, onActivityResult disconnects the client.
            _activity.startActivityForResult(intent, SHOW_ACHIEVEMENT_REQUEST);
        }
    }

    protected void reportLeaderboard(String leaderboardId, long value) {
        if (isSignedIn()) {
            Games.Leaderboards.submitScore(
                    getApiClientForGame(), leaderboardId, value);
        }
    }

    protected void showLeaderboard(String leaderboardId) {
        if (!isSignedIn()) {
            _helper.onStart(_activity);
        } else {
            Intent intent = Games.Leaderboards.getLeaderboardIntent(
                    getApiClientForGame(), leaderboardId);
            _activity.startActivityForResult(intent, SHOW_LEADERBOARD_REQUEST);
        }
    }

    @Override
    public void onSignInFailed(boolean canceled) {
        String errStr = "";
        // errStr stays empty when the helper recorded no sign-in error.
        if (_helper.getSignInError() != null) {
            errStr = _helper.getSignInError().toString();
        }
        Log.d(TAG, "onSignInFailed :" + errStr);
        _listener.onSignInFail(errStr, canceled);
    }

    @Override
    public void onSignInSucceeded() {
        // A success without a user id is reported as a cancelled failure, so the listener never
        // gets sign-in info without a user id.
        if (_helper.getUserId() == null) {
            Log.d(TAG, "onSignInSucceeded called but _helper.getUserId is null");
            onSignInFailed(true);

        } else {
            String signInInfo =
                    getSignInInfo(_helper.getAccessToken(),
                                  _helper.getUserId(),
                                  _helper.getAccountName());
            // the sign-in info carries the access token, so only the user id is logged
            Log.d(TAG, "onSignInSucceeded : " + _helper.getUserId());
            _listener.onSignInComplete(signInInfo);
        }
    }

    @Override
    public void onSignInSucceededWithToken(String accessToken) {
        if (_helper.getUserId() == null) {
            Log.d(TAG, "onSignInSucceededWithToken called but _helper.getUserId is null");
            onSignInFailed(true);

        } else {
            // The info is built from the helper's stored access token; the accessToken argument is
            // not used.
            String signInInfo =
                    getSignInInfo(_helper.getAccessToken(),
                            _helper.getUserId(),
                            _helper.getAccountName());
            // the sign-in info carries the access token, so only the user id is logged
            Log.d(TAG, "onSignInSucceededWithToken : " + _helper.getUserId());
            _listener.onSignInComplete(signInInfo);
        }
    }

    public String getAndroidID() {
        // Returns the device's ANDROID_ID setting from the secure settings content resolver.
        String aid = Settings.Secure.getString(
                _activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        return aid;
    }
}
