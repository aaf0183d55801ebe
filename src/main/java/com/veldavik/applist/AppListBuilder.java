/*
 * Collects every installed package's name into a JSON array string, in the order the package
 * manager returns them; flags 0 asks for basic package data only, and no packages gives "[]".
 */
package com.veldavik.applist;

import android.content.Context;
import android.content.pm.PackageInfo;

import org.json.JSONArray;

/**
 * Lists the packages installed on the device for the SDK server's app list.
 */
public class AppListBuilder {

	/**
	 * The installed package names as a JSON array string, e.g. ["com.example.game"].
	 */
	public static String buildJSONString(Context context) {
		JSONArray apps = new JSONArray();
		for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
			apps.put(info.packageName);
		}
		return apps.toString();
	}
}
