package com.tencent.singlegame.adsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Numbers kept across app starts: the times the ads were last shown and the download marks.
 */
public class AppCacheUtils {
	private static final String PREFS_NAME = "tencent_singlegame_adsdk_cache";

	private SharedPreferences mPrefs;

	private AppCacheUtils(Context context) {
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Each call builds a new wrapper, but all of them read one preferences file, so a write
	 * through any wrapper is seen by the rest.
	 */
	public static AppCacheUtils get(Context context) {
		return new AppCacheUtils(context);
	}

	public long getLong(String key, long defValue) {
		return mPrefs.getLong(key, defValue);
	}

	public void put(String key, long value) {
		// apply() returns at once and writes to disk later; a read right after still sees the
		// value.
		mPrefs.edit().putLong(key, value).apply();
	}
}
