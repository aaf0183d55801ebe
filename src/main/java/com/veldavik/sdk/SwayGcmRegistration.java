/*
 * Only when the stored push registration id is empty, registers with GoogleCloudMessaging on an
 * AsyncTask's background thread and passes the result to Analytics on the main thread.
 */
package com.veldavik.sdk;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers the device for push messages when no registration id is stored yet. The id is
 * registered off the main thread and handed to Analytics.onFCMTokenReceived on the main thread.
 */
public class SwayGcmRegistration {

	public static void registPush(final Context context, final String senderId) {
		if (!Analytics.getRegistrationId(context).isEmpty()) {
			Util.LogD("Push registration id already stored.");
			return;
		}

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					// register blocks on the network, which is why it runs in doInBackground.
					return GoogleCloudMessaging.getInstance(context).register(senderId);
				} catch (IOException e) {
					Util.LogE("Push registration failed", e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(String regId) {
				// After an IOException regId is null, and it is still handed over.
				Analytics.onFCMTokenReceived(regId);
			}
		}.execute();
	}
}
