/*
 * Shows a pause-time image ad as a dialog sized from the screen, using a portrait or landscape
 * image URL held by AdNetworkHandler and loaded through ImageManager. Construction registers the
 * dialog for network-data callbacks, inflates the layout, wires the close and poster clicks, then
 * runs setUIData; onNetworkAdDataGet reruns setUIData when ad data arrives. setUIData uses a
 * bitmap that is available at call time and, when not in game, calls realShow only after a minimum
 * interval since the last show and, optionally, only if the advertised app has no download record.
 * An image delivered later through updateImage makes AdSDKInner show the pause ad view, and
 * dismiss unregisters the listener and reports the close.
 */
package com.tencent.singlegame.adsdk.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.tencent.singlegame.adsdk.AdSDK;
import com.tencent.singlegame.adsdk.AdSDKInner;
import com.tencent.singlegame.adsdk.PauseADListener;
import com.tencent.singlegame.adsdk.ResId;
import com.tencent.singlegame.adsdk.core.data.ParseUtil;
import com.tencent.singlegame.adsdk.core.image.IImageManagerListener;
import com.tencent.singlegame.adsdk.core.image.ImageManager;
import com.tencent.singlegame.adsdk.logic.AdNetworkHandler;
import com.tencent.singlegame.adsdk.logic.IAdNetworkHandlerListener;
import com.tencent.singlegame.adsdk.utils.AppCacheUtils;
import com.tencent.singlegame.adsdk.utils.LogUtils;
import com.tencent.singlegame.adsdk.utils.ResourceUtils;
import com.tencent.singlegame.adsdk.utils.UIUtils;
import com.tencent.singlegame.adsdk.widget.AsyncImageView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * 
 * 界面: 暂停广告
 */
public class PauseDialog extends BaseDialog implements IAdNetworkHandlerListener, IImageManagerListener {
	/**
	 * Token given to ImageManager.loadImage and checked in updateImage, so only image callbacks
	 * for this dialog are acted on.
	 */
	public static final String PAUSE_IMG = "PAUSEIMG";
	private AsyncImageView asyncIv;
	private String stopImageUrl = "";
	private IAdViewCloseListener closeListener;
	private PauseADListener mPauseADListener;
	private View mCloseView;
	
	/** 界面序号 */
	public static final int INDEX = 5;
	
	/**
	 * The whole dialog, including the first image lookup and show checks in setUIData, is built
	 * during construction.
	 */
	public PauseDialog(Context context) {
		super(context, ResourceUtils.getStyleId(context, "TencentSingleGameSDKCustomDialogStyle"));
		init(context);
	}
	
	private void init(Context context) {
		// Registered under the class name, the same key dismiss uses to unregister.
		AdNetworkHandler.getInstance(context).registerNetworkDataListener(PauseDialog.class.getName(), this);
		
		/** 获取监听器注册对象 */
		mPauseADListener = AdSDK.getPauseADListener();
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDisplayWidth = dm.widthPixels;
		mDisplayHeight = dm.heightPixels;

		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        int layoutId = ResId.get_tencent_singlegame_dialog_imgad();
        
        View view = LayoutInflater.from(context).inflate(layoutId, null);
        // 调整对话框宽高
        UIUtils.isLandOrienation();
        // Portrait: width is 80% of the screen and height 1.5 times that, so a 1080x1920 screen
        // gives 864x1296; landscape: height is 80% and width 1.5 times, so 1920x1080 gives 864
        // high by 1296 wide.
        if (mDisplayHeight > mDisplayWidth) {
			layout.width = (int) (mDisplayWidth * 0.8);
			layout.height = (int) (layout.width * 1.5);
		} else {
			layout.height = (int) (mDisplayHeight * 0.8);
			layout.width = (int) (layout.height * 1.5);
		}
        setContentView(view, layout);
        // The close button stays hidden until realShow makes it visible.
        mCloseView = view.findViewById(ResId.get_tencent_singlegame_adsdk_imgad_close());
        
        // 关闭按钮隐藏
        mCloseView.setVisibility(View.GONE);
        mCloseView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing happens while the hosting Activity is finishing; otherwise, and only if
				// the dialog is showing, closeListener is told before dismiss.
				try {
					boolean activityClosing = false;
					if(mContext instanceof Activity) {
						Activity activity = (Activity) mContext;
						activityClosing = activity.isFinishing();
					}
					if(activityClosing) {
						
					} else {
						if(isShowing()){
							if(closeListener != null){
								closeListener.onAdDialogDismiss();
							}
							dismiss();
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
        // 设置海报点击事件
        asyncIv = (AsyncImageView) view.findViewById(ResId.get_tencent_singlegame_adsdk_imgad_iv());
        asyncIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes the second-to-last entry of mDefalutGameInfoJson as the advertised game,
                // so a list of 5 gives index 3; a list shorter than two makes get throw, which is
                // logged and leaves the dialog open.
                if (AdNetworkHandler.getInstance(mContext).mDefalutGameInfoJson != null) {
                    int index = AdNetworkHandler.getInstance(mContext).mDefalutGameInfoJson.length();
                    try {
                        JSONObject jo = (JSONObject)AdNetworkHandler.getInstance(mContext).mDefalutGameInfoJson.get(index - 2);
                        if(jo != null){
                            // Dismisses before reporting the click stat (type 2, action 2) and
                            // passing the entry to clickDownloadItem with the same type and INDEX.
                            dismiss();
                            AdNetworkHandler.getInstance(mContext).sendTLogStat(2, 2, new ArrayList<Integer>(Arrays.asList(INDEX)));
                            PauseDialog.clickDownloadItem(PauseDialog.mContext, jo, 2, INDEX);
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                }
            }
        });
        
        setUIData();
	}
	
	/**
	 * 设置ui数据显示
	 */
	public void setUIData() {
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        mDisplayWidth = dm.widthPixels;
        mDisplayHeight = dm.heightPixels;
        stopImageUrl = "";
        UIUtils.isLandOrienation();
        // The screen size just read selects vStopImgUrl when taller than wide, otherwise
        // hStopImgUrl.
        if (mDisplayHeight > mDisplayWidth) {
            stopImageUrl = AdNetworkHandler.getInstance(mContext).vStopImgUrl;
        } else {
            stopImageUrl = AdNetworkHandler.getInstance(mContext).hStopImgUrl;
        }
        // A null result skips the rest of this method; the listener passed here is what receives
        // updateImage calls.
        final Bitmap bm = ImageManager.from(AdSDKInner.getInstance().getContext()).loadImage(stopImageUrl, PAUSE_IMG, this);
        /** 判断显示暂停广告 */
        if (bm != null && asyncIv != null) {
            // Posted to the UI thread because it changes views and may show the dialog.
            AdSDKInner.getInstance().runOnUIThread(new Runnable() {
            	 @Override
                 public void run() {
     				asyncIv.setImageBitmap(bm);
     				
     				// While in game the dialog is dismissed instead of shown, which also fires
     				// onPauseADClose.
     				if (!AdSDKInner.getInstance().mInGame) {
     					// 广告和广告之间间隔X分钟才出现。
                         long nowTime = System.currentTimeMillis();
                         boolean isAllow = false;
                         try {
                             long lastClickTime = AppCacheUtils.get(mContext).getLong("pauseDialogShowTime", 0);
                             // A stored time of 0 always passes; otherwise, with
                             // stopDisplayFrequency 5, the gap must be at least 5 * 60 * 1000 =
                             // 300000 ms since the last show.
                             if (lastClickTime == 0 || (nowTime - lastClickTime) >= (AdNetworkHandler.getInstance(mContext).stopDisplayFrequency * 60L * 1000L)) {
                                 isAllow = true;
                             }
                             if (!isAllow) {
         						LogUtils.i("暂停广告时间间隔判断未通过");
                             } else {
         						LogUtils.i("暂停广告时间间隔判断通过");
         						/** 不下过了就不再提示 */
         						if (AdNetworkHandler.getInstance(mContext).stopNoLongerShow < 0) {
         							LogUtils.i("开始暂停广告下载完成后不再提示判断");
         							/** 开始暂停广告下载完成后不再提示 */
         							String appName = getDownloadAppName();
         							long downTime = AppCacheUtils.get(mContext).getLong(appName, 0);
         							if (downTime == 0) {
         								LogUtils.i("暂停广告没有下载");
         								realShow();
         							} else {
         								LogUtils.i("暂停广告已经下载过了");
         							}
         						} else {
         							LogUtils.i("暂停广告不进行广告下载完成后不再提示的判断");
         							realShow();
         						}
         					}
                         } catch (Exception e) { }
     				} else {
     					dismiss();
     				}
                 }
            });
        }
	}
	
	/**
	 * 真正显示
	 */
	public void realShow() {
	    // Returns without showing or updating the stored time while the game is not in front, so
	    // the interval gate does not restart.
	    if (!AdSDKInner.getInstance().mGameFront) {
			return;
		}
	    
	    // Any start or pause dialog already up is hidden before this one is shown.
	    AdSDKInner.getInstance().hideStartAndPauseDialog();
		
		/** 关闭按钮显示 */
		mCloseView.setVisibility(View.VISIBLE);
		
		show();
		/** 暂停广告曝光 */
		AdNetworkHandler.getInstance(mContext).sendTLogStat(2, 1, new ArrayList<Integer>(Arrays.asList(INDEX)));
		hideSystemUI();
		long nowTime = System.currentTimeMillis();
		// This time is what the interval gate in setUIData compares against on the next attempt.
		AppCacheUtils.get(mContext).put("pauseDialogShowTime", nowTime);
		if (null != mPauseADListener) {
			mPauseADListener.onPauseADShow();
		}
	}
	
	/**
	 * 获取下载应用的名称
	 */
	public String getDownloadAppName() {
	    // The returned name is the cache key setUIData checks for a download record.
	    String name = "";
	    // Uses the second-to-last entry, as the click handler does. A null list throws outside the
	    // try, and a list of fewer than two returns "".
	    int index = AdNetworkHandler.getInstance(mContext).mDefalutGameInfoJson.length();
        try {
            JSONObject jo = (JSONObject)AdNetworkHandler.getInstance(mContext).mDefalutGameInfoJson.get(index  - 2);
            if(jo != null){
               name = ParseUtil.parseString(jo, "sGameName");
            }
        } catch (Exception e) { }
        return name;
	}
	
	@Override
    public void onNetworkAdDataGet() {
        // Reruns the URL choice, image lookup and show checks with the data just received.
        setUIData();
    }

	/***
     * 关闭暂停广告对话框，并注销网络数据监听
     */
    @Override
    public void dismiss() {
    	// The inner catch lets unregistration and onPauseADClose still run when the window
    	// dismissal throws; onPauseADClose fires on every call, even if the dialog was never
    	// shown.
    	try {
			try {
				super.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.gc();
			AdNetworkHandler.getInstance(getContext()).unregisterNetworkDataListener(PauseDialog.class.getName());
			
			/**
	         * 暂停广告关闭 
	         */
			if (null != mPauseADListener) {
				mPauseADListener.onPauseADClose();
	        }
		} catch (Exception e) { }
    }
    
	/**
	 * 显示图片资源回调
	 */
	@Override
	public void updateImage(String imageToken, String url, SoftReference<Bitmap> data) {
		// Acts only for PAUSE_IMG with a bitmap still held by the SoftReference and an Activity
		// context; instead of setting the image itself, it asks AdSDKInner on the UI thread to
		// show the pause ad view.
		if(PAUSE_IMG.equals(imageToken)){
			if(data != null){
				Bitmap bmp = data.get();
				if(mContext instanceof Activity ){
					Activity activity = (Activity)mContext;
					if (bmp != null && asyncIv != null) {
						activity.runOnUiThread(new Runnable() {
				            @Override
				            public void run() {
				            		LogUtils.i("setImageBitmap call");
				            		AdSDKInner.getInstance().showPauseAdView();
				            }
				        });
					}
				}
			}
		}
	}
}
