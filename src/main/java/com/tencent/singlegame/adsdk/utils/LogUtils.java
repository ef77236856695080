/*
 * Sends the SDK's info and debug messages to the Android log, all under one shared tag.
 */
package com.tencent.singlegame.adsdk.utils;

import android.util.Log;

public class LogUtils {
	private static final String TAG = "SingleGameAdSDK";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}
}
