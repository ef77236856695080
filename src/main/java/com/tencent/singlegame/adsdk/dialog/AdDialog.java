package com.tencent.singlegame.adsdk.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.tencent.singlegame.adsdk.floatview.FloatView;
import com.tencent.singlegame.adsdk.floatview.FloatViewHelper;
import com.tencent.singlegame.adsdk.logic.AdNetworkHandler;
import com.tencent.singlegame.adsdk.logic.GameItem;
import com.tencent.singlegame.adsdk.utils.LogUtils;
import com.tencent.singlegame.adsdk.utils.ResourceUtils;
import com.tencent.singlegame.adsdk.utils.UIUtils;
import com.tencent.singlegame.adsdk.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * 
 * 界面: 浮窗广告, the dialog that a click on the floating icon opens: the screen image and three
 * games to download.
 */
public class AdDialog extends BaseDialog {
	/**
	 * "close" becomes "tencent_singlegame_adsdk_float_dialog_close"; the example looks up the same
	 * names.
	 */
	private static final String VIEW_PREFIX = "tencent_singlegame_adsdk_float_dialog_";

	public AdDialog(Context context) {
		super(context, ResourceUtils.getStyleId(context, "TencentSingleGameSDKCustomDialogStyle"));
		// The layout must hold close and game_1 to game_3; a missing view makes findView return
		// null, and setting its listener throws.
		setContentView(ResourceUtils.getLayoutId(context, "tencent_singlegame_dialog_float"));
		findView("close").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		for (int i = 1; i <= 3; i++) {
			final int index = i;
			findView("game_" + i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickGame(index);
				}
			});
		}
	}

	private View findView(String name) {
		return findViewById(ResourceUtils.getViewId(getContext(), VIEW_PREFIX + name));
	}

	/**
	 * 设置UI数据显示: the screen image for the screen's orientation and the three games.
	 */
	public void setUIData() {
		AdNetworkHandler handler = AdNetworkHandler.getInstance(mContext);
		((AsyncImageView) findView("screen_iv")).setImageUrl(UIUtils.isLandOrienation() ? handler.hScreenImgUrl : handler.vScreenImgUrl);
		// At most three rows are filled; with fewer games, the later rows stay as the layout has
		// them.
		for (int i = 1; i <= 3 && i <= handler.mGameItemList.size(); i++) {
			GameItem item = handler.mGameItemList.get(i - 1);
			((AsyncImageView) findView("game_img_" + i)).setImageUrl(item.mImgUrl);
			((TextView) findView("game_name_" + i)).setText(item.mGameName);
			((TextView) findView("game_title_" + i)).setText(item.mTitle);
			((TextView) findView("game_desc_" + i)).setText(item.mDesc);
		}
	}

	/**
	 * Game index (1 to 3) is the same entry in the game info list.
	 */
	private void clickGame(int index) {
		AdNetworkHandler handler = AdNetworkHandler.getInstance(mContext);
		// Without game info, a click does nothing and the dialog stays open.
		if (handler.mDefalutGameInfoJson != null) {
			try {
				JSONObject jo = (JSONObject) handler.mDefalutGameInfoJson.get(index);
				LogUtils.i("adDialog game clicked:" + index);
				// The dialog closes before the download starts; an exception from here on is only
				// printed.
				dismiss();
				// Click stat: scene 3 = float ad, action 2 = click.
				handler.sendTLogStat(3, 2, new ArrayList<Integer>(Arrays.asList(index)));
				AdDialog.clickDownloadItem(AdDialog.mContext, jo, 3, index);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void show() {
		super.show();
		// Called after super.show, so it acts on the window show has just put up.
		hideSystemUI();
	}

	/**
	 * Also tells the floating icon, which folds to the screen's edge.
	 */
	@Override
	public void dismiss() {
		try {
			// If super.dismiss throws, the icon is not told.
			super.dismiss();
			FloatView floatView = FloatViewHelper.getFloatView();
			if (floatView != null) {
				floatView.onAdDialogDismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
