/*
 * Returns the ids of the SDK's layouts and views, looked up by name each time through
 * ResourceUtils with the context AdSDKInner holds. The getters work only after AdSDKInner.init has
 * set that context. Two getters return layout ids and three return view ids.
 */
package com.tencent.singlegame.adsdk;

import com.tencent.singlegame.adsdk.utils.ResourceUtils;

/**
 * The ids of the SDK's layouts and views, looked up by name in the game's package.
 */
public class ResId {

	public static int get_tencent_singlegame_dialog_imgad() {
		return ResourceUtils.getLayoutId(AdSDKInner.getInstance().getContext(), "tencent_singlegame_dialog_imgad");
	}

	public static int get_tencent_singlegame_adsdk_imgad_close() {
		return ResourceUtils.getViewId(AdSDKInner.getInstance().getContext(), "tencent_singlegame_adsdk_imgad_close");
	}

	/**
	 * ExampleHost reads the start and pause ad's image through this same name.
	 */
	public static int get_tencent_singlegame_adsdk_imgad_iv() {
		return ResourceUtils.getViewId(AdSDKInner.getInstance().getContext(), "tencent_singlegame_adsdk_imgad_iv");
	}

	public static int get_tencent_singlegame_float_view() {
		return ResourceUtils.getLayoutId(AdSDKInner.getInstance().getContext(), "tencent_singlegame_float_view");
	}

	public static int get_tencent_singlegame_adsdk_float_view_icon_imageView() {
		return ResourceUtils.getViewId(AdSDKInner.getInstance().getContext(), "tencent_singlegame_adsdk_float_view_icon_imageView");
	}
}
