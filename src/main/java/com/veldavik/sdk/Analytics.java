/*
 * Routes app lifecycle calls, custom events, user identifiers and push features to Adjust,
 * Localytics, Facebook app events and an SDKServer wrapper, according to a service bitmask held in
 * s_iCfg and saved in shared preferences. onAppCreate must run first: it captures the application
 * context, reads manifest metadata and the saved mask, and starts Adjust and Localytics.
 * onActivityCreate then creates the SDKServer singleton and asks it for config, and the
 * onSDKServerGetConfigResponsed callback applies the returned mask through setConfig. Events pass
 * through trackEvent, which filters them and fans them out to each enabled service. Timed events,
 * the event filter, identifiers, push settings and app-list state are stored as Java-serialized
 * private files, and notifications are either shown at once or scheduled with AlarmManager.
 */
package com.veldavik.sdk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.Reflection;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.localytics.android.Localytics;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.veldavik.applist.AppListBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All public entry points are static and share the static state below; the single instance exists
 * only so that SDKServer has a Callback to report config, push-setting, IAM and app-list results
 * to.
 */
public class Analytics implements SDKServer.Callback, Constants {

    /**
     * Adjust and Localytics settings. onAppCreate overwrites each one only when its metadata key
     * is present, so a missing key leaves the default shown here: an empty token, DEBUG logging
     * and the sandbox environment.
     */
    private static String s_appToken = "";
    private static String s_defaultTracker = "";
    private static String s_localyticsAppKey = "";
    private static LogLevel s_logLevel = LogLevel.DEBUG;
    private static String s_environment = AdjustConfig.ENVIRONMENT_SANDBOX;
    /**
     * s_appContext is set once by onAppCreate and backs every file and preference helper.
     * s_activityContext is set by whichever of setConfig, onActivityCreate or onResume first sees
     * it null, and nothing shown here replaces it afterwards.
     */
    private static Context s_appContext, s_activityContext;
    private static String s_packageName = "";
    /**
     * Read from the SAPushEnable metadata in both onAppCreate and registPush; the notification
     * methods return early while it is false.
     */
    private static Boolean s_bPushFunctional = false;
    private static int s_iCfg = 1; // 1-adjust 2-localytics 4-iam 8-facebook 16-applist 32-push regist
    /**
     * Names of the timed events that are still open. The set is mirrored to
     * FILE_TIMED_EVENT_NAMES, and each event's own state lives in a separate file named by
     * timedEventFileName.
     */
    private static Set<String> s_timedEvent = new HashSet<String>();
    /**
     * The filter and the identifiers are reloaded from their files on every onResume, so values
     * written in an earlier process come back.
     */
    private static EventFilter s_eventFilter = new EventFilter();
    private static Map<String, String> s_identifiers = new HashMap<String, String>();
    /**
     * Set by onNewIntent and whenever a notification is built. The next onResume then passes the
     * activity's intent to onPushIntent, which clears the flag once it finds a push serial.
     */
    private static boolean s_bNewIntent = false;


    /**
     * Built once from metadata and maps TRACK_KEY_POSTBACK plus an index to an Adjust event token;
     * with SAPBCount=2 it holds index "1" to SAPBEvent1 and index "2" to SAPBEvent2.
     */
    private static Map<String, String> postBackMap;
    public static boolean isValid = false;


    private static Analytics instance = null;

    protected SDKServer mSDKServer;

    /**
     * Creates the singleton on first use. The SDKServer gets a Handler on the main looper of
     * s_activityContext, so that context must already be set; onActivityCreate assigns it right
     * before calling here.
     */
    public static Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
            instance.mSDKServer = new SDKServer(new Handler(s_activityContext.getMainLooper()), instance);
            instance.mSDKServer.start();
            instance.mSDKServer.prepareHandler();
        }
        return instance;
    }

    /**
     * The executor is created lazily by setIAMDelay. s_bIAMDelayRunning keeps a second polling
     * chain from starting, and s_iIAMDelayCount counts attempts within the current chain.
     */
    static ScheduledThreadPoolExecutor executor = null;
    private static boolean s_bIAMDelayRunning = false;
    private static int s_iIAMDelayCount = 0;

    /**
     * Cached push settings. The getters fill this cache lazily from FILE_PUSH_SETTING.
     */
    protected static JSONObject s_pushSettings = null;

    /**
     * In-memory copy of the PUSH_PREF_KEY_SENDPUSHREGIST preference, which marks that a push
     * registration event is still waiting to be sent.
     */
    private static boolean s_bSendPushRegist = false;

    protected static void LogE(String s, Exception e) {
        Util.LogE(s, e);
    }

    protected static void LogD(String s) {
        Util.LogD(s);
    }

    protected static void LogI(String s) {
        Util.LogI(s);
    }

    /**
     * The doesUse* helpers test the current mask, while the didUse* helpers below test a mask
     * passed in, which lets setConfig compare old and new states.
     */
    private static boolean doesUseAdjust() {
        return (s_iCfg & ACTIVATE_BIT_FOR_ADJUST) > 0;
    }

    private static boolean doesUseLocalytics() {
        return (s_iCfg & ACTIVATE_BIT_FOR_LOCALYTICS) > 0;
    }

    private static boolean doesUseIAM() {
        return (s_iCfg & ACTIVATE_BIT_FOR_IAM) > 0;
    }


    private static boolean doesUseFacebook() {
        return (s_iCfg & ACTIVATE_BIT_FOR_FACEBOOK) > 0;
    }
    private static boolean doesUseApplist() {
        return (s_iCfg & ACTIVATE_BIT_FOR_APPLIST) > 0;
    }

    private static boolean doesUsePushRegist() {
        return (s_iCfg & ACTIVATE_BIT_FOR_PUSHREGIST) > 0;
    }

    private static boolean didUseAdjust(int iVal) {
        return (iVal & ACTIVATE_BIT_FOR_ADJUST) > 0;
    }

    private static boolean didUseLocalytics(int iVal) {
        return (iVal & ACTIVATE_BIT_FOR_LOCALYTICS) > 0;
    }

    private static boolean didUseFacebook(int iVal) {
        return (iVal & ACTIVATE_BIT_FOR_FACEBOOK) > 0;
    }

    /**
     * Acts only when the mask changes. For each service switched off it sends a final disable
     * event or deactivates Facebook; for each service switched on it initializes the service,
     * resumes it and sends an enable event. Switching from Adjust-only to Adjust plus Localytics
     * runs just the Localytics block: localyticsInit, onResume, then tagEvent(TRACK_ENABLE).
     */
    public static void setConfig(int iCfg, Context context) {
        LogD("setConfig invoked! iCfg=" + Integer.toString(iCfg) + " " + context);
        if (iCfg != s_iCfg) {
            int iCfg_old = s_iCfg;
            s_iCfg = iCfg;
            if (s_activityContext == null)
                s_activityContext = context;
            // commit writes synchronously, so the new mask is already on disk when a restart makes
            // onAppCreate reload it. s_appContext has to be set by onAppCreate before this point.
            SharedPreferences preferences = s_appContext.getSharedPreferences(CONFIG_FILENAME, Context.MODE_PRIVATE);
            preferences.edit().putInt(CONFIG_ACTIVATE_KEY, s_iCfg).commit();
            // Adjust's API is called directly here, not through doesUseAdjust, because the new
            // mask has already dropped the bit and this disable event is the last one sent.
            if (didUseAdjust(iCfg_old) && !doesUseAdjust()) {
                AdjustEvent adjustEvent = new AdjustEvent(s_defaultTracker);
                adjustEvent.addCallbackParameter(TRACK_KEY_EVENT, TRACK_DISABLE);
                Adjust.trackEvent(adjustEvent);
            }
            if (didUseLocalytics(iCfg_old) && !doesUseLocalytics()) {
                Localytics.tagEvent(TRACK_DISABLE);
            }
            if (didUseFacebook(iCfg_old) && !doesUseFacebook()) {
                AppEventsLogger.deactivateApp(s_activityContext);
            }
            // bResume lets one change that enables both Localytics and Adjust call onResume once,
            // from the Localytics block, instead of twice.
            boolean bResume = false;
            if (!didUseFacebook(iCfg_old) && doesUseFacebook()) {
                AppEventsLogger.activateApp(s_activityContext);
                if(Util.bDebug()) {
                    FacebookSdk.setIsDebugEnabled(true);
                    FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
                }
            }

            if (!didUseLocalytics(iCfg_old) && doesUseLocalytics()) {
                localyticsInit();
                if (!bResume) {
                    // onResume reloads the persisted state and opens the Localytics session that
                    // the enable event below is tagged in.
                    onResume(s_activityContext);
                    bResume = true;
                }
                Localytics.tagEvent(TRACK_ENABLE);
            }
            // onAppCreate skipped creating Adjust while it was off, so create it before onResume.
            if (!didUseAdjust(iCfg_old) && doesUseAdjust()) {
                adjustInit();
                if (!bResume)
                    onResume(s_activityContext);
                // The enable event is sent only after adjustInit, so Adjust has been created
                // before it tracks anything.
                AdjustEvent adjustEvent = new AdjustEvent(s_defaultTracker);
                adjustEvent.addCallbackParameter(TRACK_KEY_EVENT, TRACK_ENABLE);
                Adjust.trackEvent(adjustEvent);
            }
        }
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    /**
     * The order matters: record the activity context, create the singleton (which needs that
     * context for its Handler), send the server URL from SASDKAPI, which also triggers the config
     * request, then resume and register for push. When the bundle lacks SASDKAPI, getString
     * returns null and setServerURL receives null.
     */
    public static void onActivityCreate(Context context) {
        LogD("onActivityCreate invoked!");
        if (s_activityContext == null)
            s_activityContext = context;

        getInstance();

        Bundle data = Util.getApplicationBundle(s_appContext);
        if (data != null) {
            String SDKAPI = data.getString("SASDKAPI");
            setServerURL(SDKAPI);
        }


        onResume(context);

        registPush();

    }

    /**
     * Compares the caller's debug flag with the SAEnvironment metadata. "production" means not
     * debug, while "sandbox", a missing value or an unknown value means debug. For example,
     * isDebug=false with "production" makes isValid true. A null app context or a null bundle
     * makes it false.
     */
    public static void validateSetting(boolean isDebug) {
        boolean confIsDebug = true;
        if (s_appContext == null) {
            isValid = false;
            return;
        }

        Bundle data = Util.getApplicationBundle(s_appContext);
        if (data != null) {
            String SAEnvironment = data.getString("SAEnvironment");
            if (SAEnvironment != null) {
                if (SAEnvironment.equalsIgnoreCase("production")) {
                    confIsDebug = false;
                } else if (SAEnvironment.equalsIgnoreCase("sandbox")) {
                    confIsDebug = true;
                }
            }

            if (isDebug == confIsDebug) {
                isValid = true;
                return;
            }
        }

        isValid = false;
    }

    /**
     * Same check as validateSetting, but it returns the flag instead of leaving the caller to read
     * isValid.
     */
    public static boolean validate_setting(boolean isDebug) {
        validateSetting(isDebug);
        return isValid;
    }

    /**
     * The first call captures the application context and package name and loads the saved mask,
     * falling back to the current s_iCfg when nothing is saved. Every call re-reads the metadata,
     * then initializes Adjust and Localytics for the bits that are set.
     */
    public static void onAppCreate(Context context) {
        LogI("SA_SDK_Version=" + getSDKVersion());
        LogD("onAppCreate invoked!" + context);
        if (s_appContext == null) {
            s_appContext = context;
            s_packageName = context.getPackageName();
            SharedPreferences preferences = s_appContext.getSharedPreferences(CONFIG_FILENAME, Context.MODE_PRIVATE);
            s_iCfg = preferences.getInt(CONFIG_ACTIVATE_KEY, s_iCfg);
            LogD("onAppCreate s_iCfg loaded as " + s_iCfg);
        }
        String SAAppToken, SADefaultTracker, SAEnvironment, SALogLevel, LOCALYTICS_APP_KEY;
        Bundle data = Util.getApplicationBundle(s_appContext);
        if (data != null) {
            SAAppToken = data.getString("SAAppToken");
            SADefaultTracker = data.getString("SADefaultTracker");
            LOCALYTICS_APP_KEY = data.getString("LOCALYTICS_APP_KEY");
            SAEnvironment = data.getString("SAEnvironment");
            SALogLevel = data.getString("SALogLevel");
            // Bundle.getBoolean returns false when the key is absent, so push stays disabled
            // unless the metadata turns it on.
            s_bPushFunctional = data.getBoolean("SAPushEnable");
            if(SAAppToken != null) s_appToken = SAAppToken;
            if(SADefaultTracker != null) s_defaultTracker = SADefaultTracker;
            if(LOCALYTICS_APP_KEY != null) s_localyticsAppKey = LOCALYTICS_APP_KEY;
            // Matched case-insensitively. An unrecognized value leaves s_logLevel as it was, and
            // localyticsInit also reads it to decide Localytics logging.
            if(SALogLevel != null) {
                if (SALogLevel.equalsIgnoreCase("verbose")) {
                    s_logLevel = LogLevel.VERBOSE;
                } else if (SALogLevel.equalsIgnoreCase("debug")) {
                    s_logLevel = LogLevel.DEBUG;
                } else if (SALogLevel.equalsIgnoreCase("info")) {
                    s_logLevel = LogLevel.INFO;
                } else if (SALogLevel.equalsIgnoreCase("warn")) {
                    s_logLevel = LogLevel.WARN;
                } else if (SALogLevel.equalsIgnoreCase("error")) {
                    s_logLevel = LogLevel.ERROR;
                } else if (SALogLevel.equalsIgnoreCase("assert")) {
                    s_logLevel = LogLevel.ASSERT;
                }
            }
            // The environment drives both Util's debug flag and the Adjust environment. A value
            // other than production or sandbox changes neither.
            if(SAEnvironment != null) {
                if (SAEnvironment.equalsIgnoreCase("production")) {
                    Util.setDebug(false);
                    s_environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
                } else if (SAEnvironment.equalsIgnoreCase("sandbox")) {
                    Util.setDebug(true);
                    s_environment = AdjustConfig.ENVIRONMENT_SANDBOX;
                }
            }
        }

        // Filled only once per process. Bundle.getInt returns 0 for a missing SAPBCount, so the
        // loop does not run and the map stays empty.
        if (postBackMap == null && data != null) {
            int SAPostBackCount = data.getInt("SAPBCount");
            postBackMap = new HashMap<String, String>();
            // The indexes run from 1 to SAPostBackCount inclusive, matching the numbering of the
            // SAPBEvent keys.
            for (int i = 1; i < SAPostBackCount + 1; ++i) {
                postBackMap.put(TRACK_KEY_POSTBACK + Integer.toString(i), data.getString("SAPBEvent" + Integer.toString(i)));
            }
        }



        if(doesUseAdjust()) {
            adjustInit();
        }

        if(doesUseLocalytics()) {
            localyticsInit();
        }
    }

    /**
     * Restores the persisted state (event filter, identifiers, timed-event names), resumes each
     * enabled service, lets each open timed event react to the resume and saves those that report
     * a change, and finally handles a pending push intent.
     */
    public static void onResume(Context context) {
        LogD("onResume invoked! " + context);
        if (s_activityContext == null)
            s_activityContext = context;


        s_eventFilter.setFilter((EventFilter) readObjectFromFile(FILE_EVENTFILTER));
        // The map is cleared before the file is merged in, so the identifiers end up exactly as
        // the file holds them, or empty when the file is missing.
        s_identifiers.clear();
        HashMap<String, String> obj = (HashMap<String, String>) readObjectFromFile(FILE_IDENTIFIERS);
        if (obj != null)
            s_identifiers.putAll(obj);


        if(doesUseFacebook()) {
            AppEventsLogger.activateApp(s_activityContext);
            if(Util.bDebug()) {
                FacebookSdk.setIsDebugEnabled(true);
                FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
            }
        }

        if(doesUseAdjust()) {
            Adjust.onResume();
        }
        if (doesUseLocalytics()) {
            Localytics.openSession();
            Localytics.upload();
        }

        // The names are replaced only when the file could be read; otherwise the in-memory set is
        // kept.
        Set<String> saved = (Set<String>) readObjectFromFile(FILE_TIMED_EVENT_NAMES);
        if (saved != null) {
            s_timedEvent = saved;
        }
        // The loop runs over a copy because ReadTimedEvent can remove names from s_timedEvent, and
        // removing from the live set while iterating it would throw
        // ConcurrentModificationException.
        Iterator<String> itor = new HashSet<String>(s_timedEvent).iterator();
        while (itor.hasNext()) {
            TimedEvent evt = ReadTimedEvent(itor.next());
            if (evt != null) {
                if (evt.onResume()) {
                    writeObjectToFile(timedEventFileName(evt.getEventName()), evt);
                }
            }
        }



        if(s_bNewIntent && s_bPushFunctional) {  //push action
            // Casts the context to Activity, so this path requires onResume to be called with an
            // Activity whenever the flag and push are both on.
            onPushIntent(((Activity) context).getIntent());
        }

    }

    /**
     * FILE_APPS holds three states. null means the list was never sent, so it is built now. false
     * means an earlier send failed, so the list saved in FILE_APPS_LIST is reused. true means the
     * list was sent, and nothing happens.
     */
    public static void trackAppList() {
        Boolean b_apps = (Boolean) readObjectFromFile(FILE_APPS);
        Map<String, String> params = new HashMap<>();
        Map<String, String> dic = null;
        if(b_apps == null) {
            String app_list = AppListBuilder.buildJSONString(s_activityContext);
            params.put(TRACK_KEY_APPLIST, app_list);
            // Naming TRACK_KEY_APPLIST under the encode key makes preProcessingWithMap URL-encode
            // the JSON app list.
            params.put(TRACK_KEY_ENCODE_CUSTOMEVENT, TRACK_KEY_APPLIST);
            dic = preProcessingWithMap(params, TRACK_KEY_ENCODE_CUSTOMEVENT);
        }
        else if (b_apps == false) {
            dic = (HashMap<String, String>) readObjectFromFile(FILE_APPS_LIST);
        }

        if (dic != null) {
            try {
                getInstance().mSDKServer.setAppList(dic);
                trackEvent(TRACK_EVENT_APPLIST);
            }catch(Exception e) { LogE("setAppList", e); }
            // The list is marked as sent right after the hand-off; only onSDKServerAppListFailed
            // sets it back to false, which makes the next call retry.
            writeObjectToFile(FILE_APPS, true);
        }
    }

    /**
     * Returns null for a missing file, since casting null succeeds. A stored object of another
     * type is converted from the older TimedEventInfo form. If that conversion fails too, the file
     * is deleted, and the name is removed and saved only when the delete succeeds.
     */
    private static TimedEvent ReadTimedEvent(String eventName) {
        TimedEvent rtn = null;
        Object readobj = readObjectFromFile(timedEventFileName(eventName));
        try {
            rtn = (TimedEvent)readobj;
        } catch (ClassCastException e) { // backward-compatibility.
            try {
                LogD("TimedEvent backward-compatibility code");
                rtn = new TimedEvent((TimedEventInfo)readobj);
            } catch (Exception ignore) { // couldn't convert to previous type, delete it.
                LogD("TimedEvent backward-compatibility error occured, so the file removed. ");
                if (deleteFile(timedEventFileName(eventName))) {
                    s_timedEvent.remove(eventName);
                    writeObjectToFile(FILE_TIMED_EVENT_NAMES, s_timedEvent);
                }
            }
        }
        return rtn;
    }

    /**
     * Mirrors onResume in reverse: each open timed event is told about the pause and saved when it
     * reports a change, and then each enabled service is paused.
     */
    public static void onPause(Context context) {
        LogD("onPause invoked! " + context);
        Iterator<String> itor = new HashSet<String>(s_timedEvent).iterator();
        while (itor.hasNext()) {
            TimedEvent evt = ReadTimedEvent(itor.next());
            if (evt != null) {
                if (evt.onPause()) {
                    writeObjectToFile(timedEventFileName(evt.getEventName()), evt);
                }
            }
        }

        if (doesUseFacebook()) {
            AppEventsLogger.deactivateApp(s_activityContext);
        }

        if(doesUseAdjust()) {
            Adjust.onPause();
        }

        if (doesUseLocalytics()) {

            // Releases the Localytics in-app message display Activity reference
            if (context instanceof FragmentActivity) {
                Localytics.dismissCurrentInAppMessage();
                Localytics.clearInAppMessageDisplayActivity();
            }
            // Closes the current Localytics session and uploads any data we collected
            Localytics.closeSession();
            Localytics.upload();
        }
    }

    public static void trackEvent(String eventName) {
        trackEvent(eventName, null);
    }

    /**
     * Returns a new map and leaves the input unchanged; a null input gives an empty map. The value
     * under encode_key is a comma-separated list of other keys whose values get UTF-8 URL-encoded.
     * For example, with {"a":"x y","enc":"a, b"} and encode_key "enc", "a" becomes "x+y", "b" is
     * skipped because it is absent, and "enc" itself stays in the result.
     */
    protected static Map<String, String> preProcessingWithMap(Map<String, String> parameters, String encode_key) {
        Map<String, String> rtn = new HashMap<>();
        if (parameters != null) {
            rtn.putAll(parameters);
            if (rtn.containsKey(encode_key)) {
                String[] encodeKeys = rtn.get(encode_key).split(",");
                for (int i = 0; i < encodeKeys.length; ++i) {
                    String encodeKey = encodeKeys[i].trim();
                    if (rtn.containsKey(encodeKey)) {
                        String encodeVal = "";
                        try {
                            // If the encoding were unsupported, the value would become the empty
                            // string rather than keep its raw form.
                            encodeVal = URLEncoder.encode(rtn.get(encodeKey), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                        }
                        rtn.remove(encodeKey);
                        rtn.put(encodeKey, encodeVal);
                    }

                }
            }
        }
        return rtn;
    }

    /**
     * The event goes through these steps in order: the SDK-version tag for the two version event
     * names, the event filter, the IAM handler, Adjust (with identifiers, revenue and an optional
     * postback copy), and Localytics (screen or event, with revenue in cents).
     */
    public static void trackEvent(String eventName, Map<String, String> parameters) {
        LogD("trackEvent invoked!\n " + eventName);

        if (eventName.equalsIgnoreCase(TRACK_WITH_SDK_VERSION_EVENTNAME2) || eventName.equalsIgnoreCase(TRACK_WITH_SDK_VERSION_EVENTNAME)) {
            // When the caller passes a map, the version is put into that same map, so the caller
            // sees the extra key afterwards.
            if (parameters == null)
                parameters = new HashMap<String, String>();
            parameters.put(TRACK_WITH_SDK_VERSION_KEY_SDK, getSDKVersion());
        }

        if (parameters != null)
            LogD("params\n" + parameters.toString());

        if (!s_eventFilter.doLetEventSend(eventName)) {
            LogD("Event '" + eventName + "' couldn't be sent, it's filtered!");
            return;
        }

        if(doesUseIAM())
            getInstance().mSDKServer.getIAMHandler().logEvent(eventName, parameters);

        Map<String, String> dic;
        if (doesUseAdjust()) {
            // Adjust receives the encoded parameters plus the event name and the identifiers. The
            // identifiers use their own encode key and are merged last, so an identifier
            // overwrites a parameter that has the same key.
            dic = preProcessingWithMap(parameters, TRACK_KEY_ENCODE_CUSTOMEVENT);
            dic.put(TRACK_KEY_EVENT, eventName);
            if (!s_identifiers.isEmpty())
                dic.putAll(preProcessingWithMap(s_identifiers, TRACK_KEY_ENCODE_IDENTIFIER));
            AdjustEvent adjustEvent = new AdjustEvent(s_defaultTracker);
            // Revenue is moved out of the callback parameters and into Adjust's revenue field in
            // USD. A non-numeric value makes parseDouble throw NumberFormatException, and nothing
            // here catches it.
            if (dic.containsKey(TRACK_KEY_REVENUE)) {
                double revenueInDollars = Double.parseDouble(dic.get(TRACK_KEY_REVENUE));
                dic.remove(TRACK_KEY_REVENUE);
                adjustEvent.setRevenue(revenueInDollars, "USD");
            }
            for (Map.Entry<String, String> pair : dic.entrySet()) {
                adjustEvent.addCallbackParameter(pair.getKey(), pair.getValue());
            }
            Adjust.trackEvent(adjustEvent);

            // The postback key, in either its exact or its lowercase spelling, chooses an entry of
            // postBackMap. A value of "2" looks up TRACK_KEY_POSTBACK+"2", which was filled from
            // SAPBEvent2. When a token is found, a second Adjust event with that token repeats
            // every parameter, with the event name replaced by TRACK_EVENT_POSTBACK_DUPLICATED.
            if (dic.containsKey(TRACK_KEY_POSTBACK) || dic.containsKey(TRACK_KEY_POSTBACK.toLowerCase())) {
                String keyid = "";
                if (dic.containsKey(TRACK_KEY_POSTBACK)) {
                    keyid = dic.get(TRACK_KEY_POSTBACK);
                } else if (dic.containsKey(TRACK_KEY_POSTBACK.toLowerCase())) {
                    keyid = dic.get(TRACK_KEY_POSTBACK.toLowerCase());
                }
                String eventToken = postBackMap.get(TRACK_KEY_POSTBACK + keyid);
                if (eventToken != null) {
                    AdjustEvent adjustEventPB = new AdjustEvent(eventToken);
                    dic.put(TRACK_KEY_EVENT, TRACK_EVENT_POSTBACK_DUPLICATED);
                    for (Map.Entry<String, String> pair : dic.entrySet()) {
                        adjustEventPB.addCallbackParameter(pair.getKey(), pair.getValue());
                    }
                    Adjust.trackEvent(adjustEventPB);
                }
            }
        }
        if (doesUseLocalytics()) {
            // Localytics receives only the caller's encoded parameters: no event name, no
            // identifiers, and revenue stays in the map.
            dic = preProcessingWithMap(parameters, TRACK_KEY_ENCODE_CUSTOMEVENT);
            // A screen event is sent as tagScreen with the screen-name parameter, and nothing is
            // sent when that parameter is missing.
            if (eventName.equalsIgnoreCase(TRACK_VALUE_SCREEN)) {
                if (dic.containsKey(TRACK_KEY_SCREENNAME)) {
                    Localytics.tagScreen(dic.get(TRACK_KEY_SCREENNAME));
                }
            } else {
                if (dic.isEmpty()) {
                    Localytics.tagEvent(eventName);
                } else {
                    if(dic.containsKey(TRACK_KEY_REVENUE)) {
                        try {
                            double revenueInDollars = Double.parseDouble(dic.get(TRACK_KEY_REVENUE));
                            // Converts dollars to whole cents by rounding; 1.99 becomes 199.0,
                            // formatted as "199", then parsed to 199. Any failure is logged and
                            // the event is not tagged.
                            long revenue = Long.parseLong(String.format("%.0f", 100.0 * revenueInDollars));
                            Localytics.tagEvent(eventName, dic, revenue);
                        } catch(Exception e) {
                            LogD(e.getMessage());
                        }
                    } else {
                        Localytics.tagEvent(eventName, dic);
                    }
                }
            }
            // An upload is requested after every tracked event, not only on pause.
            Localytics.upload();
        }
    }

    /**
     * Without a stopOnPause argument the event is created with stopOnPause true.
     */
    public static void trackTimedEventBegin(String eventName) {
        trackTimedEventBegin(eventName, null, true);
    }

    public static void trackTimedEventBegin(String eventName, boolean stopOnPause) {
        trackTimedEventBegin(eventName, null, stopOnPause);
    }

    /**
     * Starting a name that is already open replaces its stored state, since the set ignores the
     * duplicate and the new TimedEvent overwrites the file. The name list is saved before the
     * event file.
     */
    public static void trackTimedEventBegin(String eventName, Map<String, String> parameters, boolean stopOnPause) {
        LogD("trackTimedEventBegin invoked!" + eventName);
        if (parameters != null)
            LogD(" with param " + parameters.toString());
        s_timedEvent.add(eventName);
        TimedEvent timedEvent = new TimedEvent(eventName, parameters, stopOnPause);
        writeObjectToFile(FILE_TIMED_EVENT_NAMES, s_timedEvent);
        writeObjectToFile(timedEventFileName(timedEvent.getEventName()), timedEvent);
    }

    /**
     * Names that were never begun, or that have already ended, are ignored. Otherwise the extra
     * parameters are merged into the stored event and the event is saved again.
     */
    public static void trackTimedEventAppend(String eventName, Map<String, String> parameters) {
        LogD("trackTimedEventAppend invoked!" + eventName);
        if (parameters != null)
            LogD(" with param " + parameters.toString());
        if (!s_timedEvent.contains(eventName)) {
            LogD("The TimedEvent '" + eventName + "' doesn't exists!");
            return;
        }
        TimedEvent timedEvent = ReadTimedEvent(eventName);
        if (timedEvent != null) {
            timedEvent.appendParameters(parameters);
            writeObjectToFile(timedEventFileName(timedEvent.getEventName()), timedEvent);
        }
    }

    public static void trackTimedEventEnd(String eventName) {
        trackTimedEventEnd(eventName, null);
    }

    /**
     * Merges the final parameters, updates the elapsed interval and sends the result through
     * trackEvent under the same name. The event is forgotten only when its file is deleted; if the
     * delete fails, the name stays open.
     */
    public static void trackTimedEventEnd(String eventName, Map<String, String> parameters) {
        LogD("trackTimedEventEnd invoked!" + eventName);
        if (parameters != null)
            LogD(" with param " + parameters.toString());
        if (!s_timedEvent.contains(eventName)) {
            LogD("The TimedEvent '" + eventName + "' doesn't exists!");
            return;
        }
        TimedEvent timedEvent = ReadTimedEvent(eventName);
        if (timedEvent != null) {
            timedEvent.appendParameters(parameters);
            timedEvent.updateInterval();
            trackEvent(eventName, timedEvent.getParametersWithInterval());
            if (deleteFile(timedEventFileName(eventName))) {
                s_timedEvent.remove(eventName);
                writeObjectToFile(FILE_TIMED_EVENT_NAMES, s_timedEvent);
            }
        }
    }


    /**
     * A null list leaves the filter unchanged. Otherwise the filter is saved so that onResume can
     * restore it in later sessions.
     */
    public static void setFilter(Set<String> list, boolean bWhiteList) {
        LogD("setFilter invoked! list:" + list + " bWhiteList:" + bWhiteList);
        if (list != null) {
            s_eventFilter.setFilter(list, bWhiteList);
            writeObjectToFile(FILE_EVENTFILTER, s_eventFilter);
        }
    }

    /**
     * The customer ID is kept under the reserved identifier key, so it is attached to every later
     * Adjust event. Localytics is told only when the ID is non-null.
     */
    public static void setCustomerID(String customerId) {
        LogD("setCustomerID invoked! customerId:" + customerId);
        if (s_identifiers.containsKey(RESERVED_KEY_IDENTIFIER)) {
            s_identifiers.remove(RESERVED_KEY_IDENTIFIER);
        }
        s_identifiers.put(RESERVED_KEY_IDENTIFIER, customerId);
        writeObjectToFile(FILE_IDENTIFIERS, s_identifiers);
        if (doesUseLocalytics() && customerId != null) {
            Localytics.setCustomerId(customerId);
        }
    }

    /**
     * A null value is stored and saved as well. Every identifier is sent with each Adjust event
     * and forwarded to Localytics when that service is enabled.
     */
    public static void setIdentifier(String key, String value) {
        LogD("setIdentifier invoked! key:" + key + " value:" + value);
        if (s_identifiers.containsKey(key)) {
            s_identifiers.remove(key);
        }
        s_identifiers.put(key, value);
        writeObjectToFile(FILE_IDENTIFIERS, s_identifiers);
        if (doesUseLocalytics()) {
            Localytics.setIdentifier(key, value);
        }
    }

    public static void appWillOpenUrl(Uri url) {
        LogD("appWillOpenUrl invoked! " + url.toString());
        if (doesUseAdjust()) {
            Adjust.appWillOpenUrl(url);
        }
    }

    /**
     * The URL-encoded name makes any event name usable as a private file name; "level 1/boss"
     * becomes the prefix followed by "level+1%2Fboss". If the encoding fails, null is returned.
     */
    private static String timedEventFileName(String eventName) {
        String result = null;
        try {
            result = FILE_TIMED_EVENT_PREFIX + URLEncoder.encode(eventName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogE("TimedEvent FileName has UnsupportedEncodingException", e);
        }
        return result;
    }

    /**
     * Returns false when the file could not be deleted; callers then keep the event name
     * registered.
     */
    private static Boolean deleteFile(String fileName) {
        return s_appContext.deleteFile(fileName);
    }

    /**
     * Serializes obj into a private app file and replaces any earlier content. Failures are logged
     * and not thrown, so a failed write leaves the old file or no file, and the caller cannot
     * tell.
     */
    private static void writeObjectToFile(String file, Object obj) {
        try {
            FileOutputStream fileOut = s_appContext.openFileOutput(file, Context.MODE_PRIVATE);
            BufferedOutputStream bos = new BufferedOutputStream(fileOut);
            ObjectOutputStream out = new ObjectOutputStream(bos);
            try {
                out.writeObject(obj);
            } catch (NotSerializableException e) {
                LogE("Failed to serialize Object", e);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            LogE("Failed to write Object to file " + file, e);
        }
    }

    /**
     * Returns the deserialized object, or null when the file is missing, unreadable or of an
     * unknown class. Callers cast the result and treat null as nothing saved.
     */
    private static Object readObjectFromFile(String fileName) {
        FileInputStream file = null;
        try {
            file = s_appContext.openFileInput(fileName);
            BufferedInputStream bis = new BufferedInputStream(file);
            ObjectInputStream in = new ObjectInputStream(bis);
            try {
                return in.readObject();
            } catch (ClassNotFoundException e) {
                LogE("Failed to find Object", e);
            } catch (IOException e) {
                LogE("Failed to read Object", e);
            } catch (ClassCastException e) {
                LogE("Failed to cast Object object", e);
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            LogD("'" + fileName + "' file not found");
        } catch (Exception e) {
            LogE("Failed to read " + fileName + " file", e);
            if (file != null)
                try { file.close(); } catch (IOException ignore) {}
        }
        return null;
    }

    /**
     * Public fields filled by the void getters below, for callers that read a field instead of a
     * return value.
     */
    public static String playAdId;
    public static String androidId;
    public static String attributionFromSoftLaunch;

    public static void getPlayAdId(){
        LogD("getPlayAdId invoked!");
        // The ID is obtained through Adjust's Reflection helper using the application context.
        playAdId = Reflection.getPlayAdId(s_appContext.getApplicationContext());
    }

    public static void getAndroidId(){
        LogD("getAndroidId invoked!");
        androidId = Reflection.getAndroidId(s_appContext);
    }

    public static void getAttributionFromSoftLaunch(String gamename){
        attributionFromSoftLaunch="";

    }

    public static String get_PlayAdId(){
        LogD("get_PlayAdId invoked!");
        getPlayAdId();
        return playAdId;
    }

    public static String get_AndroidId(){
        LogD("get_AndroidId invoked!");
        getAndroidId();
        return androidId;
    }

    public static String get_AttributionFromSoftLaunch(String gamename){
        LogD("get_AttributionFromSoftLaunch invoked!");
        return "";
    }

    /**
     * Passes the user ID to the server, then requests in-app messages through setIAMDelay, which
     * waits for an Adjust ADID. Exceptions are logged, not thrown.
     */
    public static void setIAM(String userId) {
        LogD("setIAM invoked!");
        try {
            getInstance().mSDKServer.setUserID(userId);
            setIAMDelay();
        }catch(Exception e) { LogE("setIAM", e); }
    }

    /**
     * One polling step. Each call raises the attempt count and fetches at once when the ADID is
     * available. Otherwise it schedules itself again after 2 seconds on the single-thread
     * executor. Attempts 1 to 10 check the ADID, and the 11th call fetches without it, so the wait
     * is about 20 seconds at most. Both exits reset the count and the running flag.
     */
    private static void setIAMDelayRunning() {
        int iDelaySec = 2;
        int iDelayMaxCount = 10;
        s_iIAMDelayCount++;
        LogD("setIAM delayed "+iDelaySec+" sec");
        if(s_iIAMDelayCount <= iDelayMaxCount) {
            if (getAdid()!=null) {
                LogD("setIAM Immediately!");
                s_iIAMDelayCount = 0;
                s_bIAMDelayRunning = false;
                getInstance().mSDKServer.getIAM();
                return;
            }

            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    LogD("setIAM retry " + s_iIAMDelayCount);
                    setIAMDelayRunning();
                }
            }, iDelaySec, TimeUnit.SECONDS);
        } else {
            s_iIAMDelayCount = 0;
            s_bIAMDelayRunning = false;
            getInstance().mSDKServer.getIAM();
        }
    }

    /**
     * Does nothing while the IAM bit is off. When the ADID already exists, it fetches at once
     * without touching the polling state. A call made while a chain is running returns, because
     * that chain will fetch anyway.
     */
    private static void setIAMDelay() {
        if(!doesUseIAM()) return;

        if (getAdid() != null) {
            LogD("setIAM Immediately!");
            getInstance().mSDKServer.getIAM();
            return;
        }

        if (s_bIAMDelayRunning) {
            return;
        }
        s_bIAMDelayRunning = true;
        if (executor == null) {
            executor = new ScheduledThreadPoolExecutor(1);
        }

        setIAMDelayRunning();
    }

    /**
     * Same as setIAM(userId) but leaves the server's user ID unchanged.
     */
    public static void setIAM() {
        LogD("setIAM invoked!");
        try {
            setIAMDelay();
        }catch(Exception e) { LogE("setIAM", e); }
    }

    /**
     * The user ID is stored as an identifier for all later events, and any pending push
     * registration event is flushed. The server is then told the ID and asked for this user's push
     * settings, which arrive in onSDKServerGetPushSetting.
     */
    public static void setUserID(String userId) {
        LogD("setUserID invoked!");
        setIdentifier(RESERVED_KEY_USER_ID, userId);
        sendPushRegistWithUserID();
        try {
            getInstance().mSDKServer.setUserID(userId);
        }catch(Exception e) { LogE("setUserID", e); }

        getServerPushSetting();
    }

    /**
     * The sub-user ID is forwarded only while IAM is enabled.
     */
    public static void setSubUserID(String subUserId) {
        LogD("setSubUserID invoked!");
        try {
            if(doesUseIAM())
                getInstance().mSDKServer.setSubUserID(subUserId);
        }catch(Exception e) { LogE("setIAM", e); }
    }

    /**
     * Returns the IAM handler's string, or "[]" when IAM is off or the call throws.
     */
    public static String check_IAM() {
        LogD("check_IAM invoked!");
        try {
            if(doesUseIAM())
                return getInstance().mSDKServer.getIAMHandler().checkIAM();
        }catch(Exception e) { LogE("check_IAM", e); }
        return "[]";
    }

    public static String str_formatMSG;
    /**
     * Field-based form of check_IAM. When IAM is off, str_formatMSG keeps its previous value, and
     * it is reset to "[]" only on an exception.
     */
    public static void checkIAM() {
        LogD("check_IAM invoked!");
        try {
            if(doesUseIAM())
                str_formatMSG = getInstance().mSDKServer.getIAMHandler().checkIAM();
        }catch(Exception e) { LogE("checkIAM", e); str_formatMSG="[]";}
    }



    /**
     * Both action toggles forward the serial only while IAM is enabled.
     */
    public static void disableAction(String serial) {
        LogD("disableAction invoked!");
        try {
            if(doesUseIAM())
                getInstance().mSDKServer.disableAction(serial);
        }catch(Exception e) { LogE("disableAction", e); }
    }

    public static void enableAction(String serial) {
        LogD("enableAction invoked!");
        try {
            if(doesUseIAM())
                getInstance().mSDKServer.enableAction(serial);
        }catch(Exception e) { LogE("enableAction", e); }
    }

    public static String s_serverURL;

    /**
     * The URL is stored and immediately followed by a config request; the reply reaches
     * onSDKServerGetConfigResponsed, which applies the new mask.
     */
    public static void setServerURL(String url) {
        LogD("setServerURL invoked!");
        try {
            s_serverURL = url;
            getInstance().mSDKServer.setServerURL(url);
            getInstance().mSDKServer.getConfig();
        }catch(Exception e) { LogE("setServerURL", e); }
    }

    public static void setGameLanguage(String lang) {
        LogD("setGameLanguage invoked!");
        try {
            getInstance().mSDKServer.setGameLanguage(lang);
        }catch(Exception e) { LogE("setGameLanguage", e); }
    }

    @Override
    public void onSDKServerGetPushSetting(JSONObject PushSettings) {
        LogD("callback onSDKServerGetPushSetting invoked!");
        setLocalPushSetting(PushSettings);
    }

    @Override
    public void onSDKServerGetConfigResponsed(int cfg) {
        LogD("callback onSDKServerGetConfigResponsed invoked!");
        setConfig(cfg, s_activityContext);
        if(doesUseApplist()) {
            trackAppList();
        }
        if(doesUsePushRegist()) {
            setToSendPushRegist();
        }
    }

    @Override
    public void onSDKServerGetIAMResponsed(JSONObject data) {
        LogD("callback onSDKServerGetIAMResponsed invoked!");
    }

    @Override
    public void onSDKServerFailed(Exception e) {
        LogE("callback onSDKServerFailed invoked!", e);
    }

    @Override
    public void onSDKServerAppListFailed(Exception e, Map<String, String> parameters) {
        LogE("callback onSDKServerAppListFailed invoked!", e);
        Boolean b_apps = (Boolean)readObjectFromFile(FILE_APPS);
        if (b_apps == null || b_apps == true) {
            writeObjectToFile(FILE_APPS, false);
            writeObjectToFile(FILE_APPS_LIST, parameters);
        }
    }

    public static String getPackageName() {return s_appContext != null ? s_appContext.getPackageName() : "";}

    public static Context getAppContext() {return s_appContext ;}

    /**
     * The file holds the settings as a JSON string. A missing file or invalid JSON gives null.
     */
    protected static JSONObject getPushSettingFromFile() {
        String read = (String)readObjectFromFile(FILE_PUSH_SETTING);
        JSONObject rtn = null;
        if (read != null) {
            try {
                rtn = new JSONObject(read);
            } catch (JSONException e) {
                LogE("Invalid push setting json.", e);
            }
        }
        return rtn;
    }

    /**
     * A null value writes nothing, so the earlier file survives.
     */
    protected static void setPushSettingToFile(JSONObject sets) {
        if (sets != null) {
            writeObjectToFile(FILE_PUSH_SETTING, sets.toString());
        }
    }


    /**
     * Only sends the request; the reply arrives through onSDKServerGetPushSetting.
     */
    protected static void getServerPushSetting() {
        try {
            getInstance().mSDKServer.getServerPushSetting();
        } catch (Exception e) {
            LogE("Fail to get the ServerPushSetting", e);
        }
    }

    public static void setLocalPushSetting(JSONObject pushSettings) {
        s_pushSettings = pushSettings;
        setPushSettingToFile(pushSettings);
    }

    public static String str_PushSettingString;

    /**
     * Field-based form of getPushSettingString: "{}" when no settings exist in memory or on file.
     */
    public static void get_PushSettingString() {
        LogD("get_PushSettingString invoked!\n ");
        String rtn = "{}";
        if (s_pushSettings == null)
            s_pushSettings = getPushSettingFromFile();

        if (s_pushSettings != null)
            rtn = s_pushSettings.toString();
        str_PushSettingString = rtn;
    }

    public static String getPushSettingString() {
        String rtn = "{}";
        if (s_pushSettings == null)
            s_pushSettings = getPushSettingFromFile();

        if (s_pushSettings != null)
            rtn = s_pushSettings.toString();

        str_PushSettingString = rtn;
        return rtn;
    }

    /**
     * Returns the cached object itself, not a copy, so a caller that changes it also changes the
     * cache. With no settings it returns a new empty object.
     */
    public static JSONObject getPushSettingJSON() {
        JSONObject rtn = new JSONObject();
        if (s_pushSettings == null)
            s_pushSettings = getPushSettingFromFile();

        if (s_pushSettings != null)
            rtn = s_pushSettings;

        return rtn;
    }


    /**
     * A null or empty map is ignored. The settings are saved locally before the server call, so
     * notifications honour them even if that call fails. Values stay strings, for example
     * {"event":"1"}, which is the form sendNotificationDefault_in parses.
     */
    public static void setPushSetting(Map<String, String> sets) {
        LogD("setPushSetting invoked!\n ");
        if (sets == null || sets.isEmpty() == true)
            return;

        JSONObject j_sets = new JSONObject();
        for (Map.Entry<String, String> cursor : sets.entrySet()) {
            try {
                j_sets.put(cursor.getKey(), cursor.getValue());
            } catch (JSONException e) {
                LogE("setPushSetting", e);
            }
        }

        setLocalPushSetting(j_sets);

        try {
            getInstance().mSDKServer.setServerPushSetting(sets);
        } catch (Exception e) {
            LogE("setPushSetting", e);
        }
    }

    /**
     * Field-based form of getPushRegistrationId; both return "" when no ID is stored.
     */
    public static String str_PushRegistrationId;
    public static void get_PushRegistrationId() {
        LogD("getPushRegistrationId invoked!\n ");
        str_PushRegistrationId = getRegistrationId(s_activityContext);
    }

    public static String getPushRegistrationId() {
        LogD("getPushRegistrationId invoked!\n ");
        return getRegistrationId(s_activityContext);
    }

    /**
     * Reads SAPushID and the enable flag from metadata and registers only when push is enabled. It
     * returns without changes when the bundle is missing.
     */
    public static void registPush() {
        Bundle data = Util.getApplicationBundle(s_appContext);
        if (data == null) {
            return;
        }

        String SAPushID = data.getString("SAPushID");
        s_bPushFunctional = data.getBoolean("SAPushEnable");

        if (s_bPushFunctional) {
            SwayGcmRegistration.registPush(s_activityContext, SAPushID);
        }
    }

    /**
     * Clears the stored registration ID before registering again, so any non-empty token that
     * later reaches onFCMTokenReceived differs from the stored one and gets reported.
     */
    public static void pushRefresh() {
        deleteRegistrationId(s_appContext);
        registPush();
    }

    /**
     * Only raises the flag; the next onResume reads the activity's current intent.
     */
    public static void onNewIntent(Intent intent) {
        LogD("onNewIntent invoked!");
        s_bNewIntent = true;
    }

    /**
     * The serial extra is blanked after use, so resuming again with the same intent does not track
     * the push a second time. An intent without a non-empty serial leaves s_bNewIntent set.
     */
    public static void onPushIntent(Intent intent) {
        if (intent == null || intent.getExtras() == null)
            return;
        String push_serial = intent.getExtras().getString(INTENT_PUSH_SERIAL);
        if (push_serial != null && !push_serial.isEmpty()) {
            s_bNewIntent = false;

            intent.putExtra(INTENT_PUSH_SERIAL, "");
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put(TRACK_KEY_PUSH_SERIAL, push_serial);
            trackEvent(TRACK_EVENT_PUSH_ACT, parameters);
        }
    }

    /**
     * Uses PUSH_SOUNDVIRATE_OPTION as the sound/vibrate choice and swallows any exception.
     */
    public static void sendNotification(
            String setting_key, String title, String message, String serial, String ic_url, int delaySeconds, int cancelKey) {
        try {
            sendNotification(setting_key, title, message, serial, ic_url, delaySeconds, cancelKey, PUSH_SOUNDVIRATE_OPTION);
        }catch(Exception e){}
    }

    /**
     * The notification category is fixed to PUSH_DEFAULT_ID. A non-empty ic_url loads that image first;
     * otherwise the bundled large icon is used. Exceptions are swallowed.
     */
    public static void sendNotification(
            String setting_key, String title, String message, String serial, String ic_url, int delaySeconds, int cancelKey, int soundVibrateOption) {
        try {
            LogD("sendNotification invoked!");
            Resources res = s_activityContext.getResources();
            // getIdentifier returns 0 when the drawable is not in the app's resources.
            int icon_small = res.getIdentifier("ic_action_sway_notification_s", "drawable", getPackageName());

            if (ic_url != null && !ic_url.isEmpty()) {
                sendNotificationCustomImage(setting_key, title, message, PUSH_DEFAULT_ID, serial, icon_small, ic_url, delaySeconds, cancelKey, soundVibrateOption);
                return;
            }

            sendNotificationDefault(setting_key, title, message, PUSH_DEFAULT_ID, serial, icon_small, null, delaySeconds, cancelKey, soundVibrateOption);

        } catch (Exception e) {

        }

    }

    /**
     * Returns early without an app context or with push disabled. The image loads asynchronously,
     * and both outcomes end in sendNotificationDefault: success passes the bitmap, and failure
     * passes null so the bundled large icon is used.
     */
    public static void sendNotificationCustomImage(
        final String setting_key, final String title, final String message, final int iCategory, final String serial, final int ic_action_sway_notification_s,
            final String ic_url, final int delaySeconds, final int cancelKey, final int soundVibrateOption) {
        try {
            LogD("sendNotificationCustomImage invoked!");
            if (s_appContext == null)
                return;

            if (!s_bPushFunctional) {
                LogD("The push function is disabled.");
                return;
            }

            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(s_appContext)
                .memoryCache(new LruMemoryCache(1280000)).build();
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.init(config);
            imageLoader.loadImage(ic_url, new SimpleImageLoadingListener() {

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    LogE("Push image Loading Failed: " + imageUri, new Exception(failReason.toString()));
                    sendNotificationDefault(
                            setting_key, title, message, iCategory, serial, ic_action_sway_notification_s,
                            null, delaySeconds, cancelKey, soundVibrateOption);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    sendNotificationDefault(
                            setting_key, title, message, iCategory, serial, ic_action_sway_notification_s,
                            loadedImage, delaySeconds, cancelKey, soundVibrateOption);
                }

            });
        } catch (Exception e) {

        }
    }

    /**
     * Records each scheduled key in preferences so that cancelAllNotification can still find it
     * after a restart. getCancelKeyset returns a copy, so the set held by SharedPreferences is
     * never modified in place.
     */
    protected static void addCancelKeyset(Integer cancelKey) {
        HashSet<String> key_set = getCancelKeyset();
        key_set.add(cancelKey.toString());
        SharedPreferences preferences = s_appContext.getSharedPreferences(CONFIG_FILENAME, Context.MODE_PRIVATE);
        preferences.edit().putStringSet(FILE_PUSH_SCHEDULE, key_set).commit();
    }
    
    protected static HashSet<String> getCancelKeyset() {
        SharedPreferences preferences = s_appContext.getSharedPreferences(CONFIG_FILENAME, Context.MODE_PRIVATE);
        Set<String> all_keys = preferences.getStringSet(FILE_PUSH_SCHEDULE, new HashSet<String>());
        HashSet<String> rtn_keys = new HashSet<>(all_keys);
        return rtn_keys;
    }

    /**
     * Rebuilds a broadcast PendingIntent for each saved key with the same request code and
     * receiver. Extras do not take part in PendingIntent matching, so this matches the scheduled
     * alarm and cancels it. The keys stay in preferences afterwards.
     */
    public static void cancelAllNotification() {
        try{
            LogD("cancelAllNotification invoked!");
            HashSet<String> key_set = getCancelKeyset();
            if (key_set == null)
                return;
            Intent notificationIntent = new Intent(s_appContext, SwayNotificationReceiver.class);
            AlarmManager alarmManager = (AlarmManager) s_appContext.getSystemService(Context.ALARM_SERVICE);
            Iterator<String> iter = key_set.iterator();
            while (iter.hasNext()) {
                Integer i = Integer.parseInt(iter.next());
                LogD("cancelKey: " + i);
                PendingIntent pendingNotiIntent = PendingIntent.getBroadcast(s_appContext, i, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                alarmManager.cancel(pendingNotiIntent);
            }
        }catch(Exception e){}
    }

    /**
     * Cancels one scheduled alarm by rebuilding its PendingIntent with the same request code.
     */
    public static void cancelNotification(int cancelKey){
        try {
            LogD("cancelNotification invoked! id:(" + cancelKey + ")");
            Intent notificationIntent = new Intent(s_appContext, SwayNotificationReceiver.class);

            PendingIntent pendingNotiIntent = PendingIntent.getBroadcast(s_appContext, cancelKey, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) s_appContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingNotiIntent);
        }catch(Exception e){}
    }

    /**
     * Forwards with PUSH_DEFAULT_ID and without a big picture.
     */
    public static void sendNotificationDefault(String setting_key, String title, String message, int id, String serial, int smallIcon, Bitmap loadedImage, int delaySeconds, int cancelKey, int soundVibrateOption) {

        sendNotificationDefault_in(setting_key, title, message, PUSH_DEFAULT_ID, serial, smallIcon, loadedImage, delaySeconds, cancelKey, soundVibrateOption, null);
    }

    /**
     * Runs the user's checks in order: a per-key on/off setting, then an optional quiet-hours
     * window. It then builds the notification and either shows it at once or schedules it with
     * AlarmManager.
     */
    protected static void sendNotificationDefault_in(String setting_key, String title, String message, int id, String serial, int smallIcon, Bitmap loadedImage, int delaySeconds, int cancelKey, int soundVibrateOption, Bitmap bigPicture) {
        LogD("sendNotificationDefault invoked!");
        if (s_appContext == null) {
            LogD("s_appContext is null.");
            return;
        }

        if (!s_bPushFunctional) {
            LogD("The push function is disabled.");
            return;
        }

        // The setting must be a String that parses to something other than 1 to turn the push off.
        // "0" blocks it, while a missing key, a non-string value or an unparsable value all leave
        // it on.
        JSONObject setting = getPushSettingJSON();
        String setting_val = null;
        Boolean bSet = true;
        try {
            setting_val = (String) setting.get(setting_key);
            if (Integer.parseInt(setting_val) != 1)
                bSet = false;
        } catch (Exception e) {
        }
        LogD("setting " + setting_key + " : " + setting_val + " -> bSet=" + bSet );

        if (!bSet) {
            LogD("The push '" + setting_key + "' turned off by user.");
            return;
        }

        // The sleep setting uses the same parsing, so any parsed value other than 1 turns quiet
        // hours on, and a missing or unparsable value leaves them off.
        Boolean bSleep = false;
        try {
            setting_val = (String)setting.get(setting_key + PUSH_SETTING_SLEEP_SUFFIX);
            if (setting_val != null) {
                if (Integer.parseInt(setting_val) != 1)
                    bSleep = true;
            }
        } catch (Exception e) {}

        // Today's 08:00:00 and 23:00:00 are built in the default time zone, and the check uses the
        // time of this call, not the delivery time. For example, a call at 07:59 or at 23:30
        // returns, while one at 22:30 goes ahead.
        if (bSleep) {
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            final SimpleDateFormat sdf_t = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date now = new Date();

            Date limit_start = null;
            try {
                limit_start = sdf_t.parse(sdf.format(now) + " 08:00:00");
            } catch (ParseException e) {}
            Date limit_end = null;
            try {
                limit_end = sdf_t.parse(sdf.format(now) + " 23:00:00");
            } catch (ParseException e) {}

            if(now.compareTo(limit_start) < 0 || now.compareTo(limit_end) > 0) { // sleep time (before 8am or after 11pm)
                LogD("The push turned off during sleep time(d 23:00 ~ d+1 08:00)");
                return;
            }
        }


        // Raising the flag makes the next onResume look for the push serial in the launch intent.
        s_bNewIntent = true;
        String packageName = s_appContext.getPackageName();

        // Without a downloaded image, the bundled large icon is decoded from resources.
        if (loadedImage == null) {
            Resources res = s_appContext.getResources();
            int icon_large = res.getIdentifier("ic_action_sway_notification_l", "drawable", getPackageName());
            loadedImage = BitmapFactory.decodeResource(s_appContext.getResources(), icon_large);
        }
        Intent intent = s_appContext.getPackageManager().getLaunchIntentForPackage(packageName);
        intent.putExtra(INTENT_PUSH_SERIAL, serial);
        // CLEAR_TOP together with SINGLE_TOP delivers the tap to an existing instance of the
        // launch activity through onNewIntent, instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);


        // A random request code below 543254 gives each notification its own PendingIntent, so
        // FLAG_UPDATE_CURRENT does not replace the serial of an earlier notification whose code
        // differs.
        Random rand = new Random();
        int  dummyuniqueInt = rand.nextInt(543254);
        PendingIntent pendingIntent = PendingIntent.getActivity(s_appContext, dummyuniqueInt, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(s_appContext)
                        .setSmallIcon(smallIcon)
                        .setLargeIcon(loadedImage)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis() + delaySeconds*1000L)
                        .setContentIntent(pendingIntent);


        // Option 0 adds the default notification sound. Option 1 vibrates for 1000 ms after a 1000
        // ms wait. Any other value adds neither.
        switch (soundVibrateOption) {
            case 0:
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                notificationBuilder.setSound(defaultSoundUri);
            break;
            case 1:
                notificationBuilder.setVibrate(new long[]{1000, 1000});
            break;
        }

        // A delayed notification is built now and carried inside the broadcast to
        // SwayNotificationReceiver, which fires after the delay. cancelKey is the request code, so
        // a second alarm with the same key replaces the first, and cancelNotification(cancelKey)
        // can later match it. 1000L keeps long delays from overflowing int.
        if(delaySeconds > 0) {
            Intent notificationIntent = new Intent(s_appContext, SwayNotificationReceiver.class);
            notificationIntent.putExtra(INTENT_PUSH_CATEGORY, id);
            notificationIntent.putExtra(INTENT_PUSH_NOTIFICATION_OBJ, notificationBuilder.build());

            PendingIntent pendingNotiIntent = PendingIntent.getBroadcast(s_appContext, cancelKey, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            long futureInMillis = SystemClock.elapsedRealtime() + delaySeconds*1000L;
            AlarmManager alarmManager = (AlarmManager) s_appContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingNotiIntent);
            // The key is recorded only for scheduled notifications, since only those have an alarm
            // to cancel.
            addCancelKeyset(cancelKey);
        }
        else {
            NotificationManager notificationManager =
                    (NotificationManager) s_appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // An immediate notification is posted under id, so it replaces an earlier one with the
            // same id that is still shown.
            notificationManager.notify(id, notificationBuilder.build());
        }
    }

    /**
     * The flag is persisted so that a pending registration event survives a restart until the next
     * setUserID sends it.
     */
    protected static void setToSendPushRegist() {
        s_bSendPushRegist = true;
        SharedPreferences preferences = s_appContext.getSharedPreferences(CONFIG_FILENAME, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(PUSH_PREF_KEY_SENDPUSHREGIST, s_bSendPushRegist).commit();
    }

    /**
     * Loads the persisted flag when memory says false. A pending flag is cleared and saved even
     * when the registration ID is empty, so in that case it is used up without sending any event.
     */
    protected static void sendPushRegistWithUserID() {
        SharedPreferences preferences = null;
        if(!s_bSendPushRegist) {
            preferences = s_appContext.getSharedPreferences(CONFIG_FILENAME, Context.MODE_PRIVATE);
            s_bSendPushRegist = preferences.getBoolean(PUSH_PREF_KEY_SENDPUSHREGIST, false);
        }
        if (s_bSendPushRegist) {
            if (!getPushRegistrationId().equals("")) {
                Map<String, String> parameters = new HashMap<>();
                parameters.put(TRACK_KEY_PUSH_REGIST, getPushRegistrationId());
                Analytics.trackEvent(TRACK_EVENT_PUSH_REGIST, parameters);
            }
            s_bSendPushRegist = false;
            if(preferences == null) {
                preferences = s_appContext.getSharedPreferences(CONFIG_FILENAME, Context.MODE_PRIVATE);
            }
            preferences.edit().putBoolean(PUSH_PREF_KEY_SENDPUSHREGIST, s_bSendPushRegist).commit();
        }
    }

    /**
     * A token equal to the stored one, ignoring case, is ignored. A new token is stored and marked
     * for reporting, and the event goes out on the next setUserID.
     */
    public static void onFCMTokenReceived(String instanceId) {
        Util.LogD("onFCMTokenReceived invoked! instanceId: " + instanceId);
        if (instanceId != null) {
            String saved_instanceId = getRegistrationId(s_appContext);
            if (!instanceId.equalsIgnoreCase(saved_instanceId)) {
                setRegistrationId(s_appContext, instanceId);
                setToSendPushRegist();
            }
        }
    }

    /**
     * The command "getiam" starts an IAM fetch, and "pushsetting" treats the message as a JSON
     * settings object. A message with a serial but no command is tracked as a push action. A null
     * map throws inside the try, the exception is swallowed, and nothing happens.
     */
    public static void onRemoteMsgReceived(Map<String, String> parameters) {
        Util.LogD("onRemoteMsgReceived parameters:" + (parameters != null ? parameters.toString() : ""));
        try {
            String command = parameters.get("command");
            String category = parameters.get("category");
            String title = parameters.get("title");
            String serial = parameters.get("serial");
            String message = parameters.get("message");

            if (command != null) {
                switch (command) {
                case "getiam":
                    setIAM();
                    break;
                case "pushsetting":
                    try {
                        JSONObject sets = new JSONObject(message);
                        setLocalPushSetting(sets);
                    } catch (JSONException e) {
                        Util.LogE("Invalid push setting JSON.", e);
                    }
                    break;
                }
            }

            if (serial != null && command == null) {
                Map<String, String> param = new HashMap<>();
                param.put(TRACK_KEY_PUSH_SERIAL, serial);
                Analytics.trackEvent(TRACK_EVENT_PUSH_ACT, param);
            }
        } catch (Exception ignore)  {}
    }

    /**
     * Returns "" when no registration ID is stored, which sendPushRegistWithUserID takes to mean
     * there is nothing to report.
     */
    protected static String getRegistrationId(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(CONFIG_FILENAME, Context.MODE_PRIVATE);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Util.LogD("Registration ID not found.");
            return "";
        }
        return registrationId;
    }

    protected static void setRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = context.getSharedPreferences(CONFIG_FILENAME, Context.MODE_PRIVATE);
        prefs.edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    /**
     * The ID is removed from the preferences opened through s_activityContext, so an activity
     * context has to have been recorded first.
     */
    public static void deleteRegistrationId(Context context) {
        final SharedPreferences prefs = s_activityContext.getSharedPreferences(CONFIG_FILENAME, Context.MODE_PRIVATE);
        prefs.edit().remove(PROPERTY_REG_ID).commit();
    }

    /**
     * setIAMDelay treats a null result as meaning the ADID is not yet available.
     */
    public static String getAdid() {
        return Adjust.getAdid();
    }

    /**
     * Uses the token, environment and log level that onAppCreate read, so it gives the intended
     * setup only after onAppCreate.
     */
    private static void adjustInit() {
        AdjustConfig config = new AdjustConfig(s_appContext, s_appToken, s_environment);
        config.setLogLevel(s_logLevel);
        Adjust.onCreate(config);
    }

    /**
     * Localytics logging is on for every level except ERROR and ASSERT, and the session uses the
     * application context captured in onAppCreate.
     */
    public static void localyticsInit() {
        // Enable Logging Based on Log Level
        Localytics.setLoggingEnabled(!(s_logLevel == LogLevel.ERROR || s_logLevel == LogLevel.ASSERT));


        // Set Localytics context
        Localytics.integrate(s_appContext);

        Localytics.setSessionTimeoutInterval(60 * 15); // 15 minutes

    }
}
