/*
 * Drives a whole Unity-hosted game session inside one Robolectric test. It prepares the device and
 * points a LocalSDKServer at the port named by the manifest's SASDKAPI meta-data. It then builds
 * DPUnityActivity and calls DPLibrary and Analytics in the order a game's scripts would. loop and
 * print share the shown counter, so each line logged under the "Unity" tag is printed once, in
 * arrival order among the script's own output. Calls that answer asynchronously are followed by
 * loop, which gives the main looper and the server real time to reply.
 */
package com.cyritix.dpl;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.android.vending.billing.util.IabHelper;
import com.cyritix.dpl.unity.DPUnityActivity;
import com.veldavik.sdk.Analytics;
import com.veldavik.server.LocalSDKServer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the host's part of a Unity game on Android under Robolectric. Android launches
 * DPUnityActivity, then the game's scripts call DPLibrary and Analytics as Unity does. Each message
 * Unity receives and each Analytics result is printed as it comes.
 *
 * Run: mvn -q test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
    /**
     * Index of the first "Unity" log line not yet printed; it only grows, so loop never prints a
     * line twice.
     */
    private int shown = 0;

    @Test
    public void play() throws Exception {
        // The device: INTERNET granted at install, and a Google account for sign-in.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // The account is added before the activity is built because sign-in runs from the
        // activity's lifecycle, as DPLibraryTest's launch(true) relies on.
        shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
        // The SDK server stand-in, on the port that the manifest's SASDKAPI names.
        Uri api = Uri.parse(app.getPackageManager().getApplicationInfo(app.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("SASDKAPI"));
        LocalSDKServer server = new LocalSDKServer(api.getPort());
        // The store lists one product; it answers unpaid.
        IabHelper.setStore(Collections.singletonMap("gems_100", new String[] {"$0.99", "100 gems"}), false);

        // setup() takes the activity through create, start and resume; the loop(500) after it lets
        // what those steps posted run.
        DPUnityActivity activity = Robolectric.buildActivity(DPUnityActivity.class).setup().get();
        loop(500);

        // The game's scripts
        Analytics.onAppCreate(app);
        Analytics.onActivityCreate(activity);
        // Gives the SDK's first server round trip time to finish before the library calls below.
        loop(1000);
        DPLibrary dpl = DPLibrary.getInstance();
        // iabProducts has to come before iabPurchase, since a purchase of an item not yet listed
        // fails with "Call Products first!".
        dpl.iabBegin("game-public-key");
        dpl.iabProducts(new String[] {"gems_100"});
        // The store was set to answer unpaid, so this purchase ends as "User canceled." even
        // though the store screen below returns RESULT_OK, as DPLibraryTest.googleBilling shows.
        dpl.iabPurchase("gems_100");
        // The store's screen closes and its result reaches the activity.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent());
        // Android hands over the player's answer to the GET_ACCOUNTS permission request.
        activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.GET_ACCOUNTS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Request code 0 is the one the activity treats as the GET_ACCOUNTS answer; once it is
        // granted, this sign-in result carries a token, as
        // DPLibraryTest.permissionResultSetsGrantAndAgree shows.
        dpl.beginUserInitiatedSignIn();
        dpl.unlockAchievement("first_win");
        dpl.showAchievements();
        // getNextStartedActivityForResult removes the entry it returns, and the store screen was
        // already taken after the purchase, so this entry is the achievements screen.
        print("achievements screen: " + shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // The delay is in seconds: in DPLibraryTest a 60 gives an alarm 60000 ms ahead.
        dpl.registerLocalNotification(3600, "Your energy is full");
        print("alarms set: " + shadowOf(app.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms().size());

        print("getSDKVersion: " + Analytics.getSDKVersion());
        print("validate_setting(debug): " + Analytics.validate_setting(true));
        Analytics.trackEvent("AppStart");
        Analytics.trackTimedEventBegin("stage_1");
        Analytics.trackTimedEventEnd("stage_1");
        Analytics.setUserID("player-1");
        loop(500);
        Map<String, String> push = new HashMap<String, String>();
        push.put("energy", "1");
        Analytics.setPushSetting(push);
        loop(1000);
        print("getPushSettingString: " + Analytics.getPushSettingString());
        print("getPushRegistrationId: " + Analytics.getPushRegistrationId());
        print("in-app messages: the SDK waits up to 20 s for Adjust's adid, which this machine can't reach");
        Analytics.setIAM("player-1");
        // Polls every 100 ms for at most 300 rounds, about 30 s, which outlasts the SDK's 20 s
        // wait before in-app messages can arrive.
        for (int i = 0; i < 300 && Analytics.check_IAM().equals("[]"); i++)
            loop(100);
        print("check_IAM: " + Analytics.check_IAM());
        // A waiting message whose condition is level_up becomes due, so the second check_IAM can
        // list more than the first.
        Analytics.trackEvent("level_up");
        loop(500);
        print("check_IAM after level_up: " + Analytics.check_IAM());
        // Each request is cut to 120 characters; Math.min keeps shorter ones whole.
        for (String request : server.requests())
            print("server got: " + request.substring(0, Math.min(request.length(), 120)));
        server.stop();
    }

    /** Runs Android's main loop for a while, printing what Unity receives. */
    private void loop(long ms) throws InterruptedException {
        // Idles the main looper every 20 ms until ms of wall-clock time have passed. With ms 0 the
        // condition fails at once, so only the pending Unity lines are printed.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> unity = ShadowLog.getLogsForTag("Unity");
        for (; shown < unity.size(); shown++)
            print("Unity <- " + unity.get(shown).msg);
    }

    /**
     * Before a script line is printed, loop(0) flushes the pending Unity lines so the output keeps
     * arrival order.
     */
    private void print(String line) throws InterruptedException {
        // Unity lines must skip the flush: loop calls print before it advances shown, so flushing
        // there would print the same line again and recurse without end.
        if (!line.startsWith("Unity"))
            loop(0);
        System.out.println(line);
    }
}
