/*
 * Resolves resource ids at run time from a name and a type; each typed getter passes its type name
 * to one shared lookup in the host app's package.
 */
package com.tencent.singlegame.adsdk.utils;

import android.content.Context;

/**
 * The SDK's resource ids by name; its resources are merged into the game's package.
 */
public class ResourceUtils {

	public static int getStyleId(Context context, String name) {
		return getId(context, name, "style");
	}

	public static int getDrawableId(Context context, String name) {
		return getId(context, name, "drawable");
	}

	public static int getLayoutId(Context context, String name) {
		return getId(context, name, "layout");
	}

	public static int getViewId(Context context, String name) {
		return getId(context, name, "id");
	}

	/**
	 * getIdentifier returns 0 when no resource has that name and type, so a misspelled name gives
	 * 0 rather than an exception.
	 */
	private static int getId(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
