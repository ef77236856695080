/*
 * Gives the app's package name, or an empty string when the context is null.
 */
package com.tencent.singlegame.adsdk.utils;

import android.content.Context;

public class Utils {

	public static String getAppPackageName(Context context) {
		return context == null ? "" : context.getPackageName();
	}
}
