/*
 * Keeps one process-wide FloatView. The first showFloat creates it lazily from the SDK context,
 * and each show or hide toggles its icon. destroyFloat tears it down, so the next showFloat builds
 * a fresh one.
 */
package com.tencent.singlegame.adsdk.floatview;

import com.tencent.singlegame.adsdk.AdSDKInner;
import com.tencent.singlegame.adsdk.utils.LogUtils;

public class FloatViewHelper {

	private static FloatView mFloatView;
	public static void showFloat() {
		try{
			if (AdSDKInner.getInstance().getContext() == null) {
				return;
			}
			// Creation happens only while no view exists, and the constructor's boolean comes from
			// AdSDKInner's isUnityGame flag.
			if (mFloatView == null && AdSDKInner.getInstance().getContext() != null) {
				if (AdSDKInner.getInstance().isUnityGame()) {
					mFloatView = new FloatView(AdSDKInner.getInstance().getContext(),true);
					LogUtils.i("a unity game ");
				} else {
					mFloatView = new FloatView(AdSDKInner.getInstance().getContext(),false);
					LogUtils.i("not a unity game ");
				}
				System.gc();
			}

			if (mFloatView != null) {
				LogUtils.i("call FloatViewHelp showFloat");
				mFloatView.setFloatIconNeedShowOrHide(true);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}

	}

	public static void hideFloat() {
		try{
			if (mFloatView != null) {
				mFloatView.setFloatIconNeedShowOrHide(false);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}

	}

	/**
	 * The reference is cleared even when none existed, so getFloatView returns null until
	 * showFloat runs again.
	 */
	public  static void destroyFloat(){
		if(mFloatView !=null){
			mFloatView.destroy();
		}
		mFloatView = null;
		System.gc();
	};
	public static FloatView getFloatView() {
		return mFloatView;
	}
	
}
