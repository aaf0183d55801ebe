/*
 * Schedules delayed local notifications through AlarmManager and shows each message once its alarm
 * fires. scheduleLocalNotification packs the message into a bundle on a service intent, records
 * the PendingIntent in a static list and arms the alarm. When the alarm fires, onHandleIntent
 * reads the bundle and shows a toast and a notification. cancelLocalNotifications cancels every
 * recorded PendingIntent and empties the list.
 */
package com.cyritix.dpl;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

public class AlarmService extends IntentService {

    static final String TAG = "AlarmService";
    static final String EXTRA_ALARM_DATA = "com.cyritix.androidplugin.AlarmData";
    static final String ALARM_DATA_MESSAGE = "message";
    static final String ALARM_DATA_TIME = "time";

    private Handler handler;
    /**
     * Holds each PendingIntent scheduled since the last cancel, so cancelLocalNotifications can
     * reach them all.
     */
    private static ArrayList<PendingIntent> pendingIntents = new ArrayList<PendingIntent>();

    public AlarmService() {
        super(AlarmService.class.getName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread, so this Handler lets the toast be posted from
        // the worker thread that runs onHandleIntent.
        handler = new Handler();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "AlarmService: OnHandleIntent");

        Bundle bundle = intent.getBundleExtra(EXTRA_ALARM_DATA);
        String message = bundle.getString(ALARM_DATA_MESSAGE);

        DPLibrary.showToastMessage(this, handler, message);
        DPLibrary.showNotification(this, message);
    }

    public static void cancelLocalNotifications(Context context) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        for (PendingIntent pintent : AlarmService.pendingIntents) {
            am.cancel(pintent);
        }
        AlarmService.pendingIntents.clear();
    }

    public static void scheduleLocalNotification(Context context, int delay, String message) {
        Intent intent = new Intent(context, AlarmService.class);
        Bundle bundle = new Bundle();

        // The delay is in seconds, and 1000L keeps the product a long; for example, a delay of 5
        // fires 5000 ms after now.
        long time = SystemClock.elapsedRealtime() + delay * 1000L;

        bundle.putString(AlarmService.ALARM_DATA_MESSAGE, message);
        intent.putExtra(AlarmService.EXTRA_ALARM_DATA, bundle);
        // Unique data keeps each scheduled PendingIntent distinct
        intent.setData(Uri.parse( "" + time));
        Log.d(TAG, "time: " + time +", message: " + message);
        PendingIntent pintent = PendingIntent.getService(context, 0, intent, 0);
        AlarmService.pendingIntents.add(pintent);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // ELAPSED_REALTIME_WAKEUP reads time since boot, the same clock as elapsedRealtime above,
        // and wakes the device when the alarm fires.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, pintent);
    }

}
