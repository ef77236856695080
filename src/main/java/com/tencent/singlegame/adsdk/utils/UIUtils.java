package com.tencent.singlegame.adsdk.utils;

import android.util.DisplayMetrics;

import com.tencent.singlegame.adsdk.AdSDKInner;

public class UIUtils {
	/** The screen's density, set by AdSDKInner.init. */
	public static float density = 1.0f;

	/**
	 * Whether the screen is wider than high.
	 */
	public static boolean isLandOrienation() {
		DisplayMetrics dm = AdSDKInner.getInstance().getContext().getResources().getDisplayMetrics();
		// A square screen counts as portrait, because the comparison is strict.
		return dm.widthPixels > dm.heightPixels;
	}
}
