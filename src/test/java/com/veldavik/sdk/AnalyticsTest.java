/*
 * Tests Analytics against a LocalSDKServer and reads its effects from three places. These are the
 * server's request log, the lines logged under the "Adjust" and "Localytics" tags, and Android
 * state such as preferences, files, notifications and alarms. setUp points the manifest's SASDKAPI
 * at the server before it launches DPUnityActivity and starts the SDK. restart starts the SDK
 * again over the same files and preferences, so tests can check what survives. Asynchronous work
 * is flushed with TestSupport.idle or polled with await; pass moves Robolectric's clock for timed
 * events and delayed notifications.
 */
package com.veldavik.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.cyritix.dpl.unity.DPUnityActivity;
import com.veldavik.server.LocalSDKServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Instrumenting com.veldavik.sdk makes System.currentTimeMillis in SDK classes read Robolectric's
 * clock, which is why pass() advances TimedEvent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.veldavik.sdk")
public class AnalyticsTest {
	/**
	 * The default zone read at class load; tearDown restores it because localHour changes it for
	 * the whole JVM.
	 */
	private static final TimeZone TZ = TimeZone.getDefault();
	private final Application app = RuntimeEnvironment.getApplication();
	private LocalSDKServer server;
	private ActivityController<DPUnityActivity> controller;
	private DPUnityActivity act;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		server = new LocalSDKServer(0);
		server.setConfig(47); // all but the app list, which tests 19 and the retry turn on
		// The manifest's SASDKAPI port 9999 may be served by another run on this machine.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
				.putString("SASDKAPI", server.getBaseURL());
		// The meta-data is changed before launch so the SDK reads the server's URL when it starts.
		controller = TestSupport.launch();
		act = controller.get();
		TestSupport.startSdk(act);
	}

	@After
	public void tearDown() {
		server.stop();
		TimeZone.setDefault(TZ);
	}

	/**
	 * Starts the SDK again on the same activity after clearing logs; preferences and files stay,
	 * so log counts after a restart cover only the new run.
	 */
	private void restart() throws Exception {
		TestSupport.reset();
		ShadowLog.clear();
		TestSupport.startSdk(act);
	}

	private void config(int bits) {
		server.setConfig(bits);
		// Setting the server URL makes the SDK ask for getConfig again, as
		// serverUrlAndGameLanguage shows, so the new bits take effect.
		Analytics.setServerURL(server.getBaseURL());
		TestSupport.idle();
	}

	private static void pass(int sec) {
		// Moves the main looper's clock forward sec seconds and runs whatever falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(sec));
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Gives up after 500 polls of 20 ms, about 10 s of real time.
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue(i < 500);
			Thread.sleep(20);
			TestSupport.idle();
		}
		TestSupport.idle();
	}

	/**
	 * Keys and values alternate; an odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static Map<String, String> map(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	/**
	 * A line counts once when it contains every text.
	 */
	private static int count(List<String> lines, String... texts) {
		int n = 0;
		for (String l : lines)
			if (Arrays.stream(texts).allMatch(l::contains))
				n++;
		return n;
	}

	private static int loc(String... texts) {
		return count(TestSupport.logs("Localytics"), texts);
	}

	/** Adjust's line for an event package holding all the texts. */
	private static String adj(String... texts) throws InterruptedException {
		String[] t = Arrays.copyOf(texts, texts.length + 1);
		// The path text limits matches to event packages, not session ones.
		t[texts.length] = "Path:      /event";
		return TestSupport.awaitLog("Adjust", t);
	}

	private static int adjCount(String text) {
		return count(TestSupport.logs("Adjust"), text);
	}

	private int req(String... texts) {
		return count(server.requests(), texts);
	}

	private void awaitIAM(int n) throws InterruptedException {
		await(() -> req("GET /api/v1/sdk/getIAM/") >= n);
	}

	private SharedPreferences prefs() {
		// The SDK's preference file; its name carries the version that lifecycle asserts, "2.6.3".
		return app.getSharedPreferences("saanalytics_2.6.3", 0);
	}

	private Object file(String name) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(app.openFileInput(name))) {
			return in.readObject();
		}
	}

	private Notification note() {
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
	}

	private String text() {
		return note() == null ? null : note().extras.getString(Notification.EXTRA_TEXT);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf(app.getSystemService(AlarmManager.class));
	}

	/** Sets the default time zone so that the real clock, which the SDK's Date reads, shows h:30. */
	private static void localHour(int h) {
		// Example: at 10:00 UTC, min is 600. For h 23, 1410 − 600 = 810, which is above 720, so
		// the offset is 810 − 1440 = −630 min, UTC−10:30, where the time is 23:30. The double
		// modulo keeps off in 0..1439, and the 720 split keeps offsets within −719..720 minutes.
		int min = (int) (new Date().getTime() / 60000 % 1440), off = ((h * 60 + 30 - min) % 1440 + 1440) % 1440;
		TimeZone.setDefault(new SimpleTimeZone((off > 720 ? off - 1440 : off) * 60000, "T"));
	}

	// 12
	@Test
	public void lifecycle() throws Exception {
		// Exactly one getConfig with this query is sent at start; adid is empty and app_v is the
		// package's version.
		assertEquals(1, req("GET /api/v1/sdk/getConfig/?pkg=com.swayteam.svol&platform=android&adid=&app_v=1.0"));
		// The config the server answered is saved under "activate".
		assertEquals(47, prefs().getInt("activate", 0));
		TestSupport.awaitLog("Adjust", "Added package 1 (session)");
		assertEquals(1, loc("integrate"));
		assertEquals(1, loc("openSession"));
		// Pause closes the Localytics session, and resume opens a second one.
		Analytics.onPause(act);
		assertEquals(1, loc("closeSession"));
		TestSupport.awaitLog("Adjust", "Subsession end");
		Analytics.onResume(act);
		assertEquals(2, loc("openSession"));
		assertTrue(Analytics.validate_setting(true));
		assertFalse(Analytics.validate_setting(false));
		assertEquals("2.6.3", Analytics.getSDKVersion());
	}

	// 13
	@Test
	public void remoteConfigSwitchesServicesAndIsSaved() throws Exception {
		// Under config 1 the SDK tags sdk_disabled, and the event "off" is never tagged; config 2
		// tags sdk_enabled and is saved.
		config(1);
		assertEquals(1, loc("tagEvent sdk_disabled"));
		Analytics.trackEvent("off");
		config(2);
		assertEquals(2, loc("tagEvent sdk_enabled"));
		assertEquals(0, loc("tagEvent off"));
		assertEquals(2, prefs().getInt("activate", 0));
		// After restart the saved config applies without a new sdk_enabled; config 3 then sends
		// sdk_enabled to Adjust.
		restart();
		assertEquals(1, loc("integrate"));
		assertEquals(0, loc("sdk_enabled"));
		config(3);
		adj("\"event\":\"sdk_enabled\"");
	}

	// 14
	@Test
	public void trackEventReachesAdjustAndLocalytics() throws Exception {
		// "a b" arrives as a+b in both logs; plain events also gain sdk_v with the SDK version,
		// and a Screen event with screenName becomes tagScreen.
		Analytics.trackEvent("level", map("name", "a b", "_encode", "name"));
		Analytics.trackEvent("app_start");
		Analytics.trackEvent("Screen", map("screenName", "Main"));
		assertEquals(1, loc("tagEvent level {", "name=a+b"));
		assertEquals(1, loc("tagEvent app_start {sdk_v=2.6.3}"));
		assertEquals(1, loc("tagScreen Main"));
		adj("\"event\":\"level\"", "\"name\":\"a+b\"");
		adj("\"event\":\"app_start\"", "\"sdk_v\":\"2.6.3\"");
	}

	// 15
	@Test
	public void timedEventCountsAcrossPauseAndRestart() throws Exception {
		Analytics.trackTimedEventBegin("stage", map("a", "1"), true);
		pass(10);
		Analytics.onPause(act);
		pass(100);
		restart();
		Analytics.trackTimedEventAppend("stage", map("b", "2"));
		pass(20);
		Analytics.trackTimedEventEnd("stage", map("c", "3"));
		// 10 s before the pause plus 20 s after restart give 30; the 100 s spent paused isn't
		// counted, and the begun event survives the restart.
		assertEquals(1, loc("tagEvent stage {", "a=1", "b=2", "c=3", "intervalSec=30"));
		adj("\"event\":\"stage\"", "\"intervalSec\":\"30\"");
		// Ending deletes the saved file, so the second end finds nothing and tags no second event.
		assertFalse(new File(app.getFilesDir(), ".timedEvent_stage").exists());
		Analytics.trackTimedEventEnd("stage");
		assertEquals(1, loc("tagEvent stage"));
	}

	// 16
	@Test
	public void whiteListFilterLetsOnlyItsEvents() {
		Analytics.setFilter(new HashSet<String>(Arrays.asList("a")), true);
		Analytics.trackEvent("a");
		Analytics.trackEvent("b");
		assertEquals(1, loc("tagEvent a"));
		assertEquals(0, loc("tagEvent b"));
	}

	// 17
	@Test
	public void identifiersGoWithEvents() throws Exception {
		Analytics.setCustomerID("c1");
		Analytics.setIdentifier("level", "5");
		Analytics.setSubUserID("s1");
		Analytics.setUserID("u1");
		// setUserID's work runs asynchronously, and idle lets it finish before the event is
		// tracked.
		TestSupport.idle();
		Analytics.trackEvent("e");
		adj("\"event\":\"e\"", "\"customer_id\":\"c1\"", "\"level\":\"5\"", "\"user_id\":\"u1\"");
		assertEquals(1, loc("setCustomerId c1"));
		assertEquals(1, loc("setIdentifier level=5"));
		assertEquals(1, loc("setIdentifier user_id=u1"));
		// The user id goes in the path and the sub-user id in the query.
		assertEquals(1, req("GET /api/v1/sdk/pushSetting/u1?", "&sub_user_id=s1"));
	}

	// 18
	@Test
	public void inAppMessages() throws Exception {
		TestSupport.noIAMDelay();
		Analytics.setIAM("u1");
		awaitIAM(1);
		assertEquals(1, req("GET /api/v1/sdk/getIAM/u1?"));
		// 101 has no condition and is due at once; 102 waits for level_up.
		assertTrue(Analytics.check_IAM().contains("\"msg_serial\":\"101\""));
		assertFalse(Analytics.check_IAM().contains("102"));
		Analytics.trackEvent("level_up");
		TestSupport.idle();
		// checkIAM stores its answer in str_formatMSG instead of returning it.
		Analytics.checkIAM();
		assertTrue(Analytics.str_formatMSG.contains("\"msg_serial\":\"102\""));
		Analytics.disableAction("101");
		TestSupport.idle();
		assertEquals(1, req("POST /api/v1/sdk/disableAction/u1/101?"));
		assertFalse(Analytics.check_IAM().contains("101"));
		Analytics.enableAction("101");
		TestSupport.idle();
		assertEquals(1, req("POST /api/v1/sdk/enableAction/u1/101?"));
		// Without an argument setIAM asks again for the user set earlier, and the server's list
		// brings 101 back after the local disable.
		Analytics.setIAM();
		awaitIAM(2);
		assertTrue(Analytics.check_IAM().contains("101"));
	}

	// 19
	@Test
	public void appListSentOnce() throws Exception {
		config(63);
		// The POST body holds the URL-encoded JSON array of installed packages, this app among
		// them. Success is saved as true in ".apps", and a second trackAppList sends nothing.
		assertEquals(1, req("POST /api/v1/sdk/setAppList/?pkg=com.swayteam.svol", "apps_android=%5B%22", "com.swayteam.svol"));
		assertEquals(1, loc("tagEvent app_list"));
		assertEquals(true, file(".apps"));
		Analytics.trackAppList();
		TestSupport.idle();
		assertEquals(1, req("setAppList"));
	}

	// 20
	@Test
	public void pushSettingsLocalAndServer() throws Exception {
		Analytics.setUserID("u1");
		TestSupport.idle();
		// The user is set first because settings are posted under the user id and stored per user.
		Analytics.setPushSetting(map("energy", "0"));
		TestSupport.idle();
		assertEquals(1, req("POST /api/v1/sdk/pushSetting/u1?", "energy=0"));
		assertEquals("{\"energy\":\"0\"}", Analytics.getPushSettingString());
		Analytics.get_PushSettingString();
		// get_PushSettingString stores its answer in str_PushSettingString.
		assertEquals("{\"energy\":\"0\"}", Analytics.str_PushSettingString);
		Analytics.setUserID("u2");
		TestSupport.idle();
		// Another user has no settings; switching back restores u1's.
		assertEquals("{}", Analytics.getPushSettingString());
		Analytics.setUserID("u1");
		TestSupport.idle();
		assertEquals("0", Analytics.getPushSettingJSON().getString("energy"));
	}

	// 21
	@Test
	public void pushRegistSentOnceWithUserId() throws Exception {
		String id = Analytics.getPushRegistrationId();
		assertTrue(id, id.startsWith("APA91"));
		Analytics.get_PushRegistrationId();
		assertEquals(id, Analytics.str_PushRegistrationId);
		Analytics.setUserID("u1");
		// A repeated setUserID with the same id sends push_regist once.
		Analytics.setUserID("u1");
		adj("\"event\":\"push_regist\"", "\"reg_id\":\"" + id + "\"", "\"user_id\":\"u1\"");
		assertEquals(1, loc("tagEvent push_regist"));
		// After a new config, setUserID sends push_regist again, the second one counted.
		config(47);
		Analytics.setUserID("u1");
		assertEquals(2, loc("tagEvent push_regist {reg_id=" + id + "}"));
		// pushRefresh obtains a new id. Receiving that id in lower case leaves
		// getPushRegistrationId unchanged, and setUserID then sends push_regist once for the new
		// id.
		Analytics.pushRefresh();
		TestSupport.idle();
		String id2 = Analytics.getPushRegistrationId();
		assertNotEquals(id, id2);
		Analytics.onFCMTokenReceived(id2.toLowerCase());
		assertEquals(id2, Analytics.getPushRegistrationId());
		Analytics.setUserID("u1");
		assertEquals(1, loc("tagEvent push_regist {reg_id=" + id2 + "}"));
		// After reset, a token that arrives when only onAppCreate has run is still stored, and
		// "sendpushregist" is set.
		TestSupport.reset(); // a token that comes before any activity is created
		Analytics.onAppCreate(app);
		Analytics.onFCMTokenReceived("tok-3");
		assertEquals("tok-3", Analytics.getRegistrationId(app));
		assertTrue(prefs().getBoolean("sendpushregist", false));
	}

	// 22
	@Test
	public void remoteMessages() throws Exception {
		TestSupport.noIAMDelay();
		// A message without a command counts as a push click. "pushsetting" applies its message
		// without tagging, "getiam" fetches in-app messages, and null is ignored.
		Analytics.onRemoteMsgReceived(map("serial", "s9"));
		Analytics.onRemoteMsgReceived(map("command", "pushsetting", "message", "{\"energy\":\"0\"}", "serial", "s8"));
		Analytics.onRemoteMsgReceived(map("command", "getiam"));
		Analytics.onRemoteMsgReceived(null);
		assertEquals(1, loc("tagEvent push_click {serial=s9}"));
		assertEquals(0, loc("s8"));
		assertEquals("{\"energy\":\"0\"}", Analytics.getPushSettingString());
		awaitIAM(1);
	}

	// 23
	@Test
	public void pushClickReportedOnce() {
		Analytics.sendNotification("news", "Hi", "Come back", "note-7", "", 0, 1);
		Intent tapped = shadowOf(note().contentIntent).getSavedIntent();
		// The tap reaches the running activity through newIntent. However many resumes follow,
		// push_click is tagged once, and a notification scheduled 60 s ahead adds none.
		controller.newIntent(tapped); // the running game gets the tap
		Analytics.onNewIntent(tapped);
		Analytics.onResume(act);
		Analytics.onResume(act);
		Analytics.sendNotification("energy", "T", "M", "s6", "", 60, 2);
		Analytics.onResume(act);
		assertEquals(1, loc("tagEvent push_click {serial=note-7}"));
		assertEquals(1, loc("tagEvent push_click"));
	}

	// 24
	@Test
	public void pushNotificationsNowLaterAndCancelled() throws Exception {
		Analytics.sendNotification("energy", "T", "now", "s1", "", 0, 5);
		assertEquals("now", text());
		// The tap Intent carries the serial under "sway_push_serial".
		assertEquals("s1", shadowOf(note().contentIntent).getSavedIntent().getStringExtra("sway_push_serial"));
		assertNotNull(note().getLargeIcon());
		Analytics.sendNotification("energy", "T", "later", "s2", "", 60, 7);
		Analytics.sendNotification("energy", "T", "gone", "s3", "", 60, 8);
		// Cancelling 8 leaves only the 60 s alarm for 7; firing it shows "later".
		Analytics.cancelNotification(8);
		assertEquals(1, alarms().getScheduledAlarms().size());
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		TestSupport.idle();
		assertEquals("later", text());
		Analytics.sendNotification("energy", "T", "x", "s4", "", 60, 9);
		// Removes the pending alarm for 9.
		Analytics.cancelAllNotification();
		assertEquals(0, alarms().getScheduledAlarms().size());
		File png = new File(app.getFilesDir(), "i.png");
		ImageIO.write(new BufferedImage(30, 10, BufferedImage.TYPE_INT_RGB), "png", png);
		// The large icon is loaded from the file URL asynchronously, so the test waits for its
		// text; the icon keeps the 10 px height of the 30×10 image.
		Analytics.sendNotification("energy", "T", "img", "s5", "file://" + png, 0, 10);
		await(() -> "img".equals(text()));
		assertEquals(10, note().getLargeIcon().getBitmap().getHeight());
	}

	// 25
	@Test
	public void idsAndLinks() throws Exception {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		assertEquals("a1b2c3", Analytics.get_AndroidId());
		String playAdId = Analytics.get_PlayAdId();
		assertFalse(playAdId == null || playAdId.isEmpty());
		assertEquals(playAdId, Analytics.get_PlayAdId());
		// Adjust has no adid yet here, and "svol" has no soft-launch attribution.
		assertNull(Analytics.getAdid());
		assertEquals("", Analytics.get_AttributionFromSoftLaunch("svol"));
		Analytics.appWillOpenUrl(Uri.parse("svol://open?adjust_tracker=abc123"));
		TestSupport.awaitLog("Adjust", "Url to parse (svol://open?adjust_tracker=abc123)");
	}

	// 26
	@Test
	public void serverUrlAndGameLanguage() throws Exception {
		LocalSDKServer other = new LocalSDKServer(0);
		try {
			Analytics.setGameLanguage("ko");
			// A null versionName goes out as an empty app_v, and the language set beforehand goes
			// as gamelang.
			shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = null;
			Analytics.setServerURL(other.getBaseURL());
			TestSupport.idle();
			assertEquals(1, count(other.requests(), "GET /api/v1/sdk/getConfig/?", "&app_v=&", "&gamelang=ko&"));
		} finally {
			other.stop();
		}
	}

	@Test
	public void blackListFilterReplacesWhiteAndIsKeptAcrossRestarts() throws Exception {
		Analytics.setFilter(new HashSet<String>(Arrays.asList("a")), true);
		// The white list survives the restart, so b is dropped.
		restart();
		Analytics.trackEvent("b");
		assertEquals(0, loc("tagEvent b"));
		Analytics.setFilter(new HashSet<String>(Arrays.asList("a")), false);
		// The call with a null set leaves the black list in force: after restart a is dropped and
		// b is sent.
		Analytics.setFilter(null, true);
		restart();
		Analytics.trackEvent("a");
		Analytics.trackEvent("b");
		assertEquals(0, loc("tagEvent a"));
		assertEquals(1, loc("tagEvent b"));
	}

	@Test
	public void timedEventWithoutStopOnPauseKeepsCountingAndBeginRestarts() throws Exception {
		// "run" keeps counting through the pause, so 50 + 10 = 60 s. The second begin of "old"
		// restarts it, and the one-argument form stops on pause, so its 10 paused seconds give 0.
		Analytics.trackTimedEventBegin("run", false);
		Analytics.trackTimedEventBegin("old");
		pass(50);
		Analytics.trackTimedEventBegin("old");
		Analytics.onPause(act);
		pass(10);
		Analytics.onResume(act);
		// Append and end for an event never begun tag nothing.
		Analytics.trackTimedEventAppend("none", map("a", "1"));
		Analytics.trackTimedEventEnd("none");
		Analytics.trackTimedEventEnd("run");
		Analytics.trackTimedEventEnd("old");
		assertEquals(1, loc("tagEvent run {intervalSec=60}"));
		assertEquals(1, loc("tagEvent old {intervalSec=0}"));
		assertEquals(0, loc("none"));
	}

	@Test
	public void timedEventSavedByAnOlderVersionIsConverted() throws Exception {
		TimedEventInfo info = new TimedEventInfo();
		info.eventName = "old";
		info.parameters = new HashMap<String, String>(map("a", "1"));
		// The begin is written 40 s back on Robolectric's clock, with a names file listing it, so
		// restart converts it and ending gives 40.
		info.startTime = ShadowSystemClock.currentTimeMillis() - 40000;
		try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput(".timedEvent_old", 0))) {
			out.writeObject(info);
		}
		try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput(".timedEventNames", 0))) {
			out.writeObject(new HashSet<String>(Arrays.asList("old")));
		}
		restart();
		Analytics.trackTimedEventEnd("old");
		assertEquals(1, loc("tagEvent old {", "a=1", "intervalSec=40"));
	}

	@Test
	public void identifiersOverrideParametersAndAreKept() throws Exception {
		Analytics.setIdentifier("_encode_ids", "nick");
		Analytics.setIdentifier("nick", "a b");
		Analytics.setIdentifier("level", "5");
		restart();
		Analytics.trackEvent("e", map("level", "1"));
		adj("\"event\":\"e\"", "\"level\":\"5\"", "\"nick\":\"a+b\"");
		// Identifiers survive restart. They override a parameter of the same name for Adjust
		// (level 5), while Localytics keeps the parameter's level=1.
		assertEquals(1, loc("tagEvent e {level=1}"));
	}

	@Test
	public void postBackCopiesGoToTheirTokens() throws Exception {
		// Events with postBack or postback also produce extra packages under their own tokens. The
		// logs show two postback_dup packages and buy3's postBack parameter exactly once.
		Analytics.trackEvent("buy1", map("postBack", "1"));
		Analytics.trackEvent("buy2", map("postback", "2"));
		Analytics.trackEvent("buy3", map("postBack", "3"));
		Analytics.trackEvent("end");
		adj("\"event\":\"end\"");
		assertTrue(adj("event_token      pb0001").contains("\"event\":\"postback_dup\""));
		assertTrue(adj("event_token      pb0002").contains("\"postback\":\"2\""));
		assertEquals(2, adjCount("postback_dup"));
		assertEquals(1, adjCount("\"postBack\":\"3\""));
	}

	@Test
	public void revenueInUsdForAdjustAndCentsForLocalytics() throws Exception {
		Analytics.trackEvent("buy", map("revenue", "1.99", "item", "gem"));
		String a = adj("\"event\":\"buy\"", "\"item\":\"gem\"");
		// Adjust gets revenue as the package's USD amount, not as a parameter. Localytics gets it
		// as a parameter and also as 199, the amount in cents (1.99 × 100).
		assertFalse(a.contains("\"revenue\""));
		assertTrue(a.contains("currency         USD") && a.contains("revenue          1.99000"));
		assertEquals(1, loc("tagEvent buy {", "revenue=1.99", "} 199"));
	}

	@Test
	public void pushSettingOffAndQuietHoursStopNotifications() {
		// energy 0 blocks energy notifications. news_sleep 0 blocks news at 23:30 and 7:30,
		// whether shown now or scheduled. At 12:30 news shows.
		Analytics.setPushSetting(map("energy", "0", "news", "1", "news_sleep", "0"));
		Analytics.sendNotification("energy", "T", "off", "s1", "", 0, 1);
		localHour(23);
		Analytics.sendNotification("news", "T", "night", "s2", "", 0, 2);
		localHour(7);
		Analytics.sendNotification("news", "T", "morning", "s2", "", 60, 2);
		assertNull(text());
		assertEquals(0, alarms().getScheduledAlarms().size());
		localHour(12);
		Analytics.sendNotification("news", "T", "day", "s3", "", 0, 3);
		assertEquals("day", text());
	}

	@Test
	public void configBitsSwitchAdjustAndInAppMessages() throws Exception {
		TestSupport.noIAMDelay();
		Analytics.setIAM("u1");
		awaitIAM(1);
		// Under config 46, sdk_disabled goes to Adjust under tr0001 and "off" never reaches
		// Adjust. Config 43 re-enables Adjust, but the in-app messages fetched before are gone and
		// disableAction sends no request.
		config(46);
		adj("event_token      tr0001", "\"event\":\"sdk_disabled\"");
		Analytics.trackEvent("off");
		config(43);
		adj("\"event\":\"sdk_enabled\"");
		Analytics.trackEvent("on");
		adj("\"event\":\"on\"");
		assertEquals(0, adjCount("\"event\":\"off\""));
		assertEquals("[]", Analytics.check_IAM());
		Analytics.disableAction("101");
		TestSupport.idle();
		assertEquals(0, req("disableAction"));
	}

	@Test
	public void failedAppListIsKeptAndSentAgain() throws Exception {
		server.setConfig(63);
		Analytics.setServerURL(server.getBaseURL());
		// Runs the SDK server's looper before failures are switched on, so only the requests that
		// follow fail.
		shadowOf(Analytics.getInstance().mSDKServer.getLooper()).idle();
		server.setFailure(500);
		TestSupport.idle();
		// A failed send saves false in ".apps" and keeps the request body in ".apps_list".
		assertEquals(false, file(".apps"));
		assertTrue(((Map<?, ?>) file(".apps_list")).containsKey("apps_android"));
		server.setFailure(0);
		restart();
		List<String> sent = server.requests();
		sent.removeIf(r -> !r.contains("setAppList"));
		// Restart resends the kept list as exactly the same request, and success then saves true.
		assertEquals(2, sent.size());
		assertEquals(sent.get(0), sent.get(1));
		assertEquals(true, file(".apps"));
	}

	@Test
	public void serverErrorsLeaveTheSdkWorking() throws Exception {
		// While requests fail, the SDK keeps working locally: in-app lists stay empty, the push
		// setting is kept, and config(3) leaves the saved 47 unchanged.
		server.setFailure(7);
		TestSupport.noIAMDelay();
		Analytics.setIAM("u1");
		awaitIAM(1);
		assertEquals("[]", Analytics.check_IAM());
		Analytics.checkIAM();
		assertEquals("[]", Analytics.str_formatMSG);
		Analytics.setPushSetting(map("energy", "0"));
		config(3);
		assertEquals("{\"energy\":\"0\"}", Analytics.getPushSettingString());
		assertEquals(47, prefs().getInt("activate", 0));
		server.setFailure(0);
		Analytics.setIAM();
		awaitIAM(2);
		assertTrue(Analytics.check_IAM().contains("101"));
	}

	@Test
	public void notificationThirtyDaysAheadIsScheduledThen() {
		Analytics.sendNotification("energy", "T", "M", "s", "", 30 * 86400, 9);
		// 30L makes the arithmetic long: 30 × 86400 × 1000 is 2592000000 ms, more than int's
		// 2147483647. The alarm is set for the full delay.
		assertEquals(SystemClock.elapsedRealtime() + 30L * 86400 * 1000, alarms().getNextScheduledAlarm().triggerAtTime);
	}
}
