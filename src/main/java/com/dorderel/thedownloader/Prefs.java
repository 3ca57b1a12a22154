/*
 * Thin static wrappers over the app's default SharedPreferences for int and string values; each
 * put writes synchronously with commit, so the value is stored by the time the call returns.
 */
package com.dorderel.thedownloader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Prefs {

	private static SharedPreferences get(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static int getInt(Context context, String key, int defValue) {
		return get(context).getInt(key, defValue);
	}

	public static void put(Context context, String key, int value) {
		get(context).edit().putInt(key, value).commit();
	}

	public static String getString(Context context, String key, String defValue) {
		return get(context).getString(key, defValue);
	}

	public static void put(Context context, String key, String value) {
		get(context).edit().putString(key, value).commit();
	}
}
