/*
 * Static helpers shared by the SDK: debug-gated and always-on logging through Android's Log, and
 * reading the manifest's meta-data bundle.
 */
package com.veldavik.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Logging for the SDK and access to the application's meta-data. LogD prints only while debug is
 * on, which follows SAEnvironment: sandbox (the default) turns it on, production off.
 */
public class Util {
	protected static final String TAG = "SASDK";

	/**
	 * Starts true, so debug lines print until setDebug(false) is called.
	 */
	private static boolean s_bDebug = true;

	public static boolean bDebug() {
		return s_bDebug;
	}

	public static void setDebug(boolean bDebug) {
		s_bDebug = bDebug;
	}

	public static void LogD(String msg) {
		LogD(msg, TAG);
	}

	public static void LogD(String msg, String tag) {
		if (s_bDebug)
			Log.d(tag, msg);
	}

	/**
	 * Info and error lines print whatever the debug flag says.
	 */
	public static void LogI(String msg) {
		Log.i(TAG, msg);
	}

	public static void LogE(String msg, Exception e) {
		LogE(msg, e, TAG);
	}

	public static void LogE(String msg, Exception e, String tag) {
		Log.e(tag, msg, e);
	}

	/**
	 * The application's meta-data from the manifest, or null when it can't be read.
	 */
	public static Bundle getApplicationBundle(Context context) {
		try {
			// GET_META_DATA is needed for metaData to be filled; metaData is still null when the
			// manifest declares none, so callers have to handle null either way.
			return context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
		} catch (Exception e) {
			// Any exception, not only NameNotFoundException, is logged and gives null.
			LogE("Failed to read the application meta-data", e);
		}
		return null;
	}
}
