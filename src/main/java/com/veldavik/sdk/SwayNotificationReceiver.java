/*
 * Takes a broadcast carrying a ready-built Notification and its id and posts it through
 * NotificationManager.
 */
package com.veldavik.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Posts a delayed push notification when its alarm fires. Analytics builds the notification and
 * hands it over in the broadcast, with the notification id as its category.
 */
public class SwayNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Notification notification = intent.getParcelableExtra(Constants.INTENT_PUSH_NOTIFICATION_OBJ);
		// Without the category extra the id falls back to Constants.PUSH_DEFAULT_ID; posting under
		// an id already shown replaces that notification.
		int id = intent.getIntExtra(Constants.INTENT_PUSH_CATEGORY, Constants.PUSH_DEFAULT_ID);
		Util.LogD("SwayNotificationReceiver posts notification " + id);
		// A broadcast without the notification extra is only logged.
		if (notification != null) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(id, notification);
		}
	}
}
