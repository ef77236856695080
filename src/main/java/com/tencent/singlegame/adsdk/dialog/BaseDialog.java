package com.tencent.singlegame.adsdk.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.tencent.singlegame.adsdk.core.data.ParseUtil;
import com.tencent.singlegame.adsdk.logic.AdNetworkHandler;
import com.tencent.singlegame.adsdk.utils.AppCacheUtils;
import com.tencent.singlegame.adsdk.utils.LogUtils;

import org.json.JSONObject;

/**
 * The base of the SDK's ad dialogs, shown over the game's Activity.
 */
public class BaseDialog extends Dialog {
	/** The context of the dialog built last: the game's Activity. */
	public static Context mContext;
	protected int mDisplayWidth;
	protected int mDisplayHeight;

	public BaseDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}

	/**
	 * Puts the dialog's window in immersive full screen, as the game runs.
	 */
	public void hideSystemUI() {
		// Failures are only printed, never thrown, so callers need no guard around this call.
		try {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The download of an ad's game (its entry in the game info list): opens its download URL,
	 * marks the game as downloaded under its sGameName, and reports the download.
	 */
	public static void clickDownloadItem(Context context, JSONObject game, int sceneId, int index) {
		// Any failure, such as no app to open the url, is printed, and the steps after it are
		// skipped. A failed open is then neither marked nor reported.
		try {
			String url = ParseUtil.parseString(game, "sDownloadUrl");
			String gameName = ParseUtil.parseString(game, "sGameName");
			LogUtils.i("clickDownloadItem index:" + index + ",game:" + gameName + ",url:" + url);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// Android needs FLAG_ACTIVITY_NEW_TASK to start an Activity from a context that is not
			// an Activity.
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
			// The mark holds the click time under the game's name. A game without a name is opened
			// and reported but not marked.
			if (gameName != null) {
				AppCacheUtils.get(context).put(gameName, System.currentTimeMillis());
			}
			AdNetworkHandler.getInstance(context).sendDownloadTLogStat(sceneId,
					ParseUtil.parseString(game, "appId"), ParseUtil.parseString(game, "sPackageName"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
