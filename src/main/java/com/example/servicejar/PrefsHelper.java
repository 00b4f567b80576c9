package com.example.servicejar;

import android.content.Context;

/**
 * String values kept in named SharedPreferences.
 */
public class PrefsHelper {

	/** The app names of the downloads, by package name. */
	public static final String appNamePrefs = "app_names";

	public static void putValue(Context context, String prefsName, String key, String value) {
		context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static String getValue(Context context, String prefsName, String key, String defValue) {
		return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, defValue);
	}
}
