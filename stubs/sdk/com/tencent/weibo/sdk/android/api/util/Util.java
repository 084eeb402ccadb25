/*
 * Stand-in for the Tencent Weibo SDK's Util (com.tencent.weibo.sdk.android.api.util.Util):
 * key/value settings kept in the app's SharedPreferences, and the SDK's app configuration.
 */
package com.tencent.weibo.sdk.android.api.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Properties;

public class Util {
	private static final String PREFS_NAME = "tencent_weibo_sdk";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** The stored value, or null when none is stored. */
	public static String getSharePersistent(Context context, String key) {
		return prefs(context).getString(key, null);
	}

	public static void saveSharePersistent(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}

	/** The app's Tencent Weibo registration (placeholders: this build has no registered app). */
	public static Properties getConfig() {
		Properties config = new Properties();
		config.setProperty("APP_KEY", "YOUR_APP_KEY");
		config.setProperty("APP_KEY_SEC", "YOUR_APP_SECRET");
		config.setProperty("REDIRECT_URI", "http://www.tencent.com/");
		return config;
	}
}
