// Stand-in for the Localytics analytics SDK: keeps what it is given in static fields and logs
// each call as one readable line under the tag "Localytics", e.g. "tagEvent Purchase {revenue=1.99} 199".
package com.localytics.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Localytics {
    private static final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private static final List<String> screens = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, String> identifiers = Collections.synchronizedMap(new HashMap<>());
    private static boolean sessionOpen;
    private static boolean loggingEnabled;
    private static Context context;
    private static long sessionTimeoutInterval;

    private static void log(String line) {
        Log.i("Localytics", line);
    }

    private static void tag(String event) {
        events.add(event);
        log("tagEvent " + event);
    }

    public static void tagEvent(String event) {
        tag(event);
    }

    public static void tagEvent(String event, Map<String, String> attributes) {
        tag(event + " " + attributes);
    }

    public static void tagEvent(String event, Map<String, String> attributes, long customerValueIncrease) {
        tag(event + " " + attributes + " " + customerValueIncrease);
    }

    public static void tagScreen(String screen) {
        screens.add(screen);
        log("tagScreen " + screen);
    }

    public static void setCustomerId(String customerId) {
        identifiers.put("customer_id", customerId);
        log("setCustomerId " + customerId);
    }

    public static void setIdentifier(String key, String value) {
        identifiers.put(key, value);
        log("setIdentifier " + key + "=" + value);
    }

    public static void openSession() {
        sessionOpen = true;
        log("openSession");
    }

    public static void closeSession() {
        sessionOpen = false;
        log("closeSession");
    }

    public static void upload() {
        log("upload");
    }

    public static void dismissCurrentInAppMessage() {
        log("dismissCurrentInAppMessage");
    }

    public static void clearInAppMessageDisplayActivity() {
        log("clearInAppMessageDisplayActivity");
    }

    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
        log("setLoggingEnabled " + enabled);
    }

    public static void integrate(Context appContext) {
        context = appContext;
        log("integrate");
    }

    public static void setSessionTimeoutInterval(long seconds) {
        sessionTimeoutInterval = seconds;
        log("setSessionTimeoutInterval " + seconds);
    }
}
