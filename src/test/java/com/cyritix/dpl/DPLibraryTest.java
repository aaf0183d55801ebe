/*
 * Tests DPLibrary through DPUnityActivity under Robolectric, with the billing and sign-in helpers
 * switched by static settings such as IabHelper.setStore and GameHelper.agree. Each test resets
 * shared state through TestSupport, launches the activity and calls the library as Unity would. It
 * then reads back the "DPL.Name(argument)" messages the library sends to Unity. Screens the
 * library opens are taken from the activity's queue of activities started for a result. Their
 * answers go back through the activity's result and permission callbacks.
 */
package com.cyritix.dpl;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;

import com.android.vending.billing.util.IabHelper;
import com.cyritix.dpl.unity.DPUnityActivity;
import com.google.games.GameHelper;
import com.samsung.android.sdk.iap.lib.helper.SamsungIapHelper;
import com.samsung.android.sdk.iap.lib.vo.ItemVo;
import com.veldavik.sdk.TestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DPLibraryTest {

    /**
     * One product, "gem", with its price and description; googleBilling shows both in the products
     * message.
     */
    private static final Map<String, String[]> CAT = Map.of("gem", new String[] {"$0.99", "Gems"});
    /**
     * The text that ProductsFailed and PurchaseFailed carry when billing calls come before setup.
     */
    private static final String NO_IAB = "IAB Didn't Initialized!";
    private ActivityController<DPUnityActivity> c;
    private DPUnityActivity a;
    private DPLibrary d;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /**
     * The account has to exist before launch because sign-in starts with the activity, so
     * launch(true) gives a SignInCompleted at once.
     */
    private void launch(boolean account) {
        if (account)
            addAccount();
        c = TestSupport.launch();
        a = c.get();
        d = DPLibrary.getInstance();
    }

    private void addAccount() {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("player@example.com", "com.google"));
    }

    /**
     * Keeps, in order, the argument of each Unity message for method m. Example:
     * "DPL.SignInFailed(Canceled)" starts with "DPL.SignInFailed(", and the substring from 12 + 5
     * = 17 to length − 1 is "Canceled".
     */
    private List<String> sent(String m) {
        List<String> r = new ArrayList<>();
        for (String s : TestSupport.unity())
            if (s.startsWith("DPL." + m + "("))
                r.add(s.substring(m.length() + 5, s.length() - 1));
        return r;
    }

    /**
     * Gives null when m was never sent, so assertNull(last(...)) means no such message.
     */
    private String last(String m) {
        List<String> l = sent(m);
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    private JSONObject json(String m) throws Exception {
        return new JSONObject(last(m));
    }

    /**
     * Removes and returns the next screen started for a result, or null when none is waiting.
     */
    private IntentForResult screen() {
        return shadowOf(a).getNextStartedActivityForResult();
    }

    private void buyGem(int resultCode) {
        d.iabPurchase("gem");
        IntentForResult s = screen();
        // 10001 is the request code the purchase screen is started with, and the one the activity
        // routes to billing.
        assertEquals(10001, s.requestCode);
        shadowOf(a).receiveResult(s.intent, resultCode, new Intent());
    }

    private void result(int requestCode, int resultCode) {
        // Calls the activity's result callback directly with no data Intent, so no started screen
        // is needed.
        shadowOf(a).callOnActivityResult(requestCode, resultCode, null);
    }

    private void permission(int requestCode, int grant) {
        a.onRequestPermissionsResult(requestCode, new String[] {"android.permission.GET_ACCOUNTS"}, new int[] {grant});
    }

    @Test
    public void lifecycleReachesLibrary() {
        IabHelper.setStore(CAT, true);
        launch(true);
        assertEquals(1, sent("SignInCompleted").size());
        // Stopping signs the player out and restarting signs in again, which gives the second
        // SignInCompleted.
        c.pause().stop();
        assertFalse(d.isSignedIn());
        c.restart();
        assertEquals(2, sent("SignInCompleted").size());
        d.iabBegin("key");
        d.iabProducts(new String[] {"gem"});
        d.iabPurchase("gem");
        c.pause().stop().destroy();
        // A purchase begun on the destroyed activity is not completed when a new activity and
        // library receive its 10001 result.
        launch(false);
        result(10001, RESULT_OK);
        assertNull(last("PurchaseCompleted"));
    }

    @Test
    public void pushTokenSentAndResent() {
        // An activity that was built but never created sends nothing to Unity.
        Robolectric.buildActivity(DPUnityActivity.class).get().callReceivePushToken();
        assertTrue(TestSupport.unity().isEmpty());
        launch(false);
        String t = last("ReceivePushToken");
        // The token has to match the pattern; the second call sends the same value again rather
        // than a new one.
        assertTrue(t, t.matches("APA91 ?1234567890:[-0-9a-f]{36}"));
        a.callReceivePushToken();
        assertEquals(List.of(t, t), sent("ReceivePushToken"));
    }

    @Test
    public void localNotificationShownAndCancelled() throws Exception {
        launch(false);
        d.registerLocalNotification(60, "Energy full");
        d.registerLocalNotification(120, "Chest ready");
        ShadowAlarmManager am = shadowOf(a.getSystemService(AlarmManager.class));
        assertEquals(2, am.getScheduledAlarms().size());
        // The 60 s alarm comes first; it uses the wakeup elapsed-time clock and triggers at
        // elapsedRealtime plus 60 × 1000 ms.
        ScheduledAlarm al = am.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, al.getType());
        assertEquals(SystemClock.elapsedRealtime() + 60000, al.getTriggerAtMs());
        Intent i = shadowOf(al.operation).getSavedIntent();
        // Runs AlarmService with the alarm's saved Intent instead of firing the alarm, then waits
        // for its log line and idles the main looper so the toast appears.
        Robolectric.buildIntentService(AlarmService.class, i).create().get().onStartCommand(i, 0, 1);
        TestSupport.awaitLog("DPL", "Show notification");
        TestSupport.idle();
        assertEquals("Energy full", ShadowToast.getTextOfLatestToast());
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Energy full", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Cancelling removes both pending alarms and the notification already shown.
        d.cancelLocalNotifications();
        assertTrue(am.getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void googleBilling() throws Exception {
        // false makes the store answer unpaid.
        IabHelper.setStore(CAT, false);
        launch(false);
        d.iabBegin("key");
        // "none" isn't in the store, so the products message lists gem only.
        d.iabProducts(new String[] {"gem", "none"});
        assertEquals("{\"gem\":{\"price\":\"$0.99\",\"desc\":\"Gems\"}}", last("ProductsCompleted"));
        // With the store unpaid, even RESULT_OK gives PurchaseCancelled with "User canceled.".
        buyGem(RESULT_OK);
        assertEquals("User canceled.", last("PurchaseCancelled"));
        IabHelper.setStore(CAT, true);
        buyGem(RESULT_OK);
        JSONObject r = json("PurchaseCompleted");
        JSONObject data = new JSONObject(r.getString("data"));
        assertEquals("gem", data.getString("productId"));
        assertFalse(r.getString("signature").isEmpty());
        assertEquals("Gems", new JSONObject(r.getString("product")).getString("description"));
        d.iabEnd();
        d.iabBegin("key");
        // Ending and beginning billing again resends the unconsumed purchase unchanged, so the
        // same message appears twice.
        assertEquals(List.of(r.toString(), r.toString()), sent("PurchaseCompleted"));
        d.iabConsume(data.getString("orderId"));
        d.iabEnd();
        d.iabBegin("key");
        // Once the purchase is consumed by its orderId, another begin doesn't resend it, so the
        // count stays 2.
        assertEquals(2, sent("PurchaseCompleted").size());
    }

    @Test
    public void samsungBillingKeyedByItemId() throws Exception {
        List<ItemVo> items = List.of(new ItemVo("000001", "Gold", "$1.99", "Pile of gold"));
        SamsungIapHelper.setStore(items, false);
        launch(false);
        d.SamsungIabBegin(1);
        d.SamsungIabProducts(new String[0], 1, 15, "10", 1);
        JSONObject p = json("ProductsCompleted");
        // The products object has a single key, the item id, which the purchases then use.
        String id = p.keys().next();
        assertEquals("{\"price\":\"$1.99\",\"desc\":\"Pile of gold\"}", p.get(id).toString());
        d.SamsungIabPurchase(id, false);
        // With the Samsung store unpaid, the purchase is cancelled with "Payment canceled".
        assertEquals("Payment canceled", last("PurchaseCancelled"));
        SamsungIapHelper.setStore(items, true);
        d.SamsungIabPurchase(id, false);
        assertEquals("000001", new JSONObject(json("PurchaseCompleted").getString("data")).getString("itemId"));
    }

    @Test
    public void signInAndOut() throws Exception {
        GameHelper.agree = true;
        launch(true);
        JSONObject s = json("SignInCompleted");
        assertEquals("player@example.com", s.getString("account_name"));
        assertFalse(s.getString("user_id").isEmpty());
        assertFalse(s.getString("token").isEmpty());
        d.signOut();
        assertFalse(d.isSignedIn());
        d.beginUserInitiatedSignIn();
        assertTrue(d.isSignedIn());
        // Signing in again after signOut gives the same user_id.
        assertEquals(s.getString("user_id"), json("SignInCompleted").getString("user_id"));
    }

    @Test
    public void signInFailureGivesStatusAndCancelGivesCanceled() {
        launch(false);
        // Without an account, launch sends exactly one SignInFailed with the status text; a
        // canceled RC_SIGN_IN result then sends "Canceled".
        assertEquals(List.of("No Google account on this device"), sent("SignInFailed"));
        result(GameHelper.RC_SIGN_IN, RESULT_CANCELED);
        assertEquals("Canceled", last("SignInFailed"));
    }

    @Test
    public void achievementsAndLeaderboards() {
        launch(true);
        d.setAchievement("ach", 5);
        d.incrAchievement("ach", 2);
        d.unlockAchievement("won");
        d.reportLeaderboard("lb", 300);
        d.showAchievements();
        IntentForResult s = screen();
        // 7001 is the achievements screen's request code and 7002 the leaderboard's.
        assertEquals(7001, s.requestCode);
        // The screen's extras carry the achievement total, set to 5 and then raised by 2 to 7, and
        // the unlocked ids.
        assertEquals(7, s.intent.getIntExtra("ach", 0));
        assertTrue(Arrays.asList(s.intent.getStringArrayExtra("unlocked")).contains("won"));
        d.showLeaderboard("lb");
        s = screen();
        assertEquals(7002, s.requestCode);
        assertEquals("lb", s.intent.getStringExtra("leaderboard_id"));
        assertEquals(300, s.intent.getLongExtra("score", 0));
    }

    @Test
    public void signedOutDropsUpdatesAndShowConnects() {
        launch(false);
        // Updates made while signed out are dropped, not held until sign-in.
        d.setAchievement("off", 3);
        d.incrAchievement("off", 1);
        d.unlockAchievement("offWon");
        d.reportLeaderboard("offLb", 50);
        addAccount();
        d.showAchievements();
        // Showing a screen while signed out starts a sign-in instead of the screen; with an
        // account now present, the sign-in succeeds.
        assertNull(screen());
        assertTrue(d.isSignedIn());
        // onStop signs out, so the leaderboard call below also only signs in, which makes two
        // SignInCompleted.
        d.onStop();
        d.showLeaderboard("offLb");
        assertNull(screen());
        assertEquals(2, sent("SignInCompleted").size());
        d.showAchievements();
        Intent i = screen().intent;
        // The screen opened once signed in carries none of the dropped updates.
        assertFalse(i.hasExtra("off"));
        assertFalse(Arrays.asList(i.getStringArrayExtra("unlocked")).contains("offWon"));
        d.showLeaderboard("offLb");
        assertFalse(screen().intent.hasExtra("score"));
    }

    @Test
    public void alerts() {
        launch(false);
        // One argument gives a message-only dialog; two give a title and a message.
        d.showAlert("Saved");
        AlertDialog dl = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dl.isShowing());
        assertEquals("Saved", shadowOf(dl).getMessage().toString());
        d.showAlert("Shop", "Sold out");
        dl = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dl.isShowing());
        assertEquals("Shop", shadowOf(dl).getTitle().toString());
        assertEquals("Sold out", shadowOf(dl).getMessage().toString());
    }

    @Test
    public void resultsGoToBillingThenGameHelper() {
        IabHelper.setStore(CAT, false);
        launch(true);
        d.iabBegin("key");
        d.iabProducts(new String[] {"gem"});
        d.iabPurchase("gem");
        // RESULT_OK on 7001 leaves sign-in alone, while result code 10001 on 7001 or 7002 signs
        // out. None of these reaches the pending purchase; only request code 10001 does, which
        // gives "User canceled.".
        result(7001, RESULT_OK);
        assertTrue(d.isSignedIn());
        result(7001, 10001);
        assertFalse(d.isSignedIn());
        d.beginUserInitiatedSignIn();
        result(7002, 10001);
        assertFalse(d.isSignedIn());
        assertNull(last("PurchaseCancelled"));
        result(10001, RESULT_CANCELED);
        assertEquals("User canceled.", last("PurchaseCancelled"));
    }

    @Test
    public void permissionResultSetsGrantAndAgree() throws Exception {
        launch(true);
        // Request code 1 is ignored; request code 0 sets GameHelper.grant even for a denied
        // answer.
        permission(1, PERMISSION_GRANTED);
        assertFalse(GameHelper.grant);
        permission(0, PERMISSION_DENIED);
        assertTrue(GameHelper.grant);
        d.beginUserInitiatedSignIn();
        // After the denied answer the sign-in result has no token; after the granted one it has.
        assertFalse(json("SignInCompleted").has("token"));
        permission(0, PERMISSION_GRANTED);
        d.beginUserInitiatedSignIn();
        assertTrue(json("SignInCompleted").has("token"));
    }

    @Test
    public void deviceInfo() {
        // Written before launch; getBundleVersion then matches the app_v=1.0 that AnalyticsTest
        // sees in its getConfig request.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3");
        launch(false);
        assertEquals("1.0", d.getBundleVersion());
        assertEquals("a1b2c3", d.getAndroidID());
    }

    @Test
    public void billingBeforeSetupFails() {
        launch(false);
        // Tallies: ProductsFailed comes from iabProducts and SamsungIabProducts, 2 in all.
        // PurchaseFailed comes from iabPurchase, SamsungIabPurchase and iabPurchase after iabEnd,
        // 3 in all.
        d.iabProducts(new String[] {"gem"});
        d.iabPurchase("gem");
        d.SamsungIabProducts(new String[0], 1, 15, "10", 1);
        d.SamsungIabPurchase("000001", false);
        d.iabBegin("key");
        d.iabEnd();
        d.iabPurchase("gem");
        assertEquals(List.of(NO_IAB, NO_IAB), sent("ProductsFailed"));
        assertEquals(List.of(NO_IAB, NO_IAB, NO_IAB), sent("PurchaseFailed"));
    }

    @Test
    public void unknownItemsFail() {
        IabHelper.setStore(CAT, true);
        SamsungIapHelper.setStore(List.of(), true);
        launch(false);
        d.iabBegin("key");
        // A purchase before iabProducts fails without opening the store screen.
        d.iabPurchase("gem");
        assertEquals("Call Products first!", last("PurchaseFailed"));
        assertNull(screen());
        d.SamsungIabBegin(1);
        // An id missing from the Samsung item list fails with "Item not found".
        d.SamsungIabPurchase("nope", false);
        assertEquals("Item not found", last("PurchaseFailed"));
        assertNull(last("PurchaseCompleted"));
    }
}
