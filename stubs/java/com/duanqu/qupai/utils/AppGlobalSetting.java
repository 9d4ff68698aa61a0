/*
 * Stand-in for the Qupai SDK's AppGlobalSetting — NOT the real SDK.
 * Boolean settings kept in SharedPreferences.
 */
package com.duanqu.qupai.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AppGlobalSetting {
	private static final String PREFS_NAME = "qupai_global_setting";

	private final SharedPreferences prefs;

	public AppGlobalSetting(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public boolean getBooleanGlobalItem(String key, boolean def) {
		return prefs.getBoolean(key, def);
	}

	public void saveGlobalConfigItem(String key, boolean value) {
		prefs.edit().putBoolean(key, value).apply();
	}
}
