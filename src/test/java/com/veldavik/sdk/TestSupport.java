/*
 * Robolectric helpers that return the statics of Analytics, DPLibrary, Adjust and GameHelper to
 * fresh values, launch the Unity activity, start the SDK, and run what is queued on the SDK
 * server's looper and the main looper. A test calls reset first, then launch, then startSdk. It
 * then reads what Unity and other tags logged through unity, logs or awaitLog. idle looks up
 * Analytics.instance again on every pass, so it also runs the server's queue once startSdk has
 * created the instance.
 */
package com.veldavik.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.cyritix.dpl.DPLibrary;
import com.cyritix.dpl.unity.DPUnityActivity;
import com.google.games.GameHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Test helpers. The plug-in and the SDK keep their state in statics, as one process does; reset
 * puts them back as a new process has them, so each test starts like a fresh app.
 */
public class TestSupport {

	public static void reset() throws Exception {
		// The old server is quit before instance is cleared, because once the field is null its
		// mSDKServer can no longer be reached.
		Analytics old = (Analytics) get(Analytics.class, "instance");
		if (old != null)
			old.mSDKServer.quit();
		for (String name : new String[] { "instance", "s_appContext", "s_activityContext", "postBackMap",
				"s_pushSettings", "executor" })
			field(Analytics.class, name).set(null, null);
		// s_iCfg is set to 1, and the timed events, filter and identifiers get new empty objects
		// rather than null, so nothing carries over from the previous test.
		field(Analytics.class, "s_iCfg").set(null, 1);
		field(Analytics.class, "s_timedEvent").set(null, new HashSet<String>());
		field(Analytics.class, "s_eventFilter").set(null, new EventFilter());
		field(Analytics.class, "s_identifiers").set(null, new HashMap<String, String>());
		for (String name : new String[] { "s_bPushFunctional", "s_bNewIntent", "s_bSendPushRegist",
				"s_bIAMDelayRunning" })
			field(Analytics.class, name).set(null, false);
		field(Analytics.class, "s_iIAMDelayCount").set(null, 0);
		Util.setDebug(true);
		field(DPLibrary.class, "_instance").set(null, null);
		field(Adjust.class, "defaultInstance").set(null, null);
		GameHelper.agree = false;
		GameHelper.grant = false;
		// Background tasks run at once; their results still wait for the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Adjust needs the INTERNET permission that a device grants at install.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
	}

	/** Android's launch of the game's activity: create, start, resume. */
	public static ActivityController<DPUnityActivity> launch() {
		ActivityController<DPUnityActivity> controller = Robolectric.buildActivity(DPUnityActivity.class).setup();
		idle();
		return controller;
	}

	/** The game's start of the SDK, as its scripts call it. */
	public static void startSdk(DPUnityActivity activity) {
		Analytics.onAppCreate(activity.getApplication());
		Analytics.onActivityCreate(activity);
		idle();
	}

	/** Runs what the SDK server's worker thread and then the main thread have queued. */
	public static void idle() {
		// Three passes let work hop from the server thread to the main thread and back; a chain of
		// posts deeper than three hops stays queued after idle returns.
		for (int i = 0; i < 3; i++) {
			// Read on each pass because work run in an earlier pass may have created the instance.
			Analytics analytics = (Analytics) get(Analytics.class, "instance");
			if (analytics != null)
				shadowOf(analytics.mSDKServer.getLooper()).idle();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The IAM wait for Adjust's adid retries without its two-second pauses. */
	public static void noIAMDelay() {
		Analytics.executor = new ScheduledThreadPoolExecutor(1) {
			@Override
			public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
				// Every delay becomes zero but the unit is kept, so a retry scheduled for 2
				// seconds runs at once on the pool's single thread.
				return super.schedule(command, 0, unit);
			}
		};
	}

	/** The messages Unity received, as "DPL.Method(text)". */
	public static List<String> unity() {
		return logs("Unity");
	}

	public static List<String> logs(String tag) {
		List<String> rtn = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			rtn.add(item.msg);
		return rtn;
	}

	/**
	 * Waits until a log line of the tag holds all the given texts, for work that other threads
	 * (Adjust's, the IAM retries) do, and answers the line.
	 */
	public static String awaitLog(String tag, String... texts) throws InterruptedException {
		// 500 polls with a 20 ms sleep each wait about 10 seconds, plus the time spent in idle,
		// before failing.
		for (int i = 0; i < 500; i++) {
			idle();
			for (String msg : logs(tag))
				if (containsAll(msg, texts))
					return msg;
			Thread.sleep(20);
		}
		fail("no " + tag + " log with " + String.join(", ", texts) + " in " + logs(tag));
		// fail always throws AssertionError, so this line is never reached.
		return null;
	}

	/**
	 * With no texts every message matches, so awaitLog answers the first line logged under the
	 * tag.
	 */
	private static boolean containsAll(String msg, String... texts) {
		for (String text : texts)
			if (!msg.contains(text))
				return false;
		return true;
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(Class<?> c, String name) {
		try {
			return field(c, name).get(null);
		} catch (Exception e) {
			// Wraps the checked reflection exceptions so that idle and other callers need not
			// declare them.
			throw new RuntimeException(e);
		}
	}
}
