/*
 * Shows a launch image ad as a dialog sized from the screen, using a portrait or landscape start
 * image URL held by AdNetworkHandler and loaded through ImageManager. Construction registers the
 * dialog for network-data callbacks, inflates the layout, wires the close and poster clicks, then
 * runs setUIData; onNetworkAdDataGet reruns it when ad data arrives. setUIData calls realShow only
 * when not in game, when at least actionDisplayFrequency minutes have passed since
 * "startDialogShowTime", and, if actionNoLongerShow is negative, when the advertised app has no
 * download record; every other outcome, including no bitmap yet, dismisses the dialog. A later
 * image delivery through updateImage asks AdSDKInner to show the start ad view, and dismiss
 * unregisters the listener and reports the close.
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
import com.tencent.singlegame.adsdk.ResId;
import com.tencent.singlegame.adsdk.StartADListener;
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
 * 界面: 启动广告 
 */
public class StartDialog extends BaseDialog implements IAdNetworkHandlerListener, IImageManagerListener {

	/**
	 * Token given to ImageManager.loadImage and checked in updateImage to pick out this dialog's
	 * image callbacks.
	 */
	public static final String START_IMG = "STARTIMG";
	private AsyncImageView asyncIv;
	private String startImageUrl = "";
	private IAdViewCloseListener closeListener;
	private StartADListener mStartADListener;
	private View mCloseView;
	
	/** 界面序号 */
	public static final int INDEX = 6;
	
	public StartDialog(Context context) {
		super(context, ResourceUtils.getStyleId(context, "TencentSingleGameSDKCustomDialogStyle"));
		init(context);
	}

    public StartDialog(Context context, int theme) {
        super(context, ResourceUtils.getStyleId(context, "TencentSingleGameSDKCustomDialogStyle"));
        init(context);
    }
	
    private void init(Context context) {
    	LogUtils.i("startDialog init begin ");
    	// Registered under the class name, the same key dismiss uses to unregister.
    	AdNetworkHandler.getInstance(context).registerNetworkDataListener(StartDialog.class.getName(), this);
    	
    	/** 获取监听器注册对象 */
		mStartADListener = AdSDK.getStartADListener();
		
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        mDisplayWidth = dm.widthPixels;
        mDisplayHeight = dm.heightPixels;

        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        
        int layoutId = ResId.get_tencent_singlegame_dialog_imgad();
        
        View view = LayoutInflater.from(context).inflate(layoutId, null);
        //调整对话框宽高
        UIUtils.isLandOrienation();
        // Portrait: width is 80% of the screen and height 1.5 times that, so a 1080x1920 screen
        // gives 864x1296; landscape swaps the roles, so 1920x1080 gives 864 high by 1296 wide.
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
        //关闭按钮隐藏
        mCloseView.setVisibility(View.GONE);
        
        mCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    System.gc();
                    System.gc();
                    // The Activity counts as closing when destroyed or finishing, and then the
                    // click does nothing; otherwise, and only if showing, closeListener is told
                    // before dismiss.
                    boolean activityClosing = false;
                    if(mContext instanceof Activity){
                        Activity activity = (Activity)mContext;
                        if(activity == null || activity.isDestroyed() || activity.isFinishing()){
                            activityClosing = true;
                        }
                    }
                    if(activityClosing){
                        
                    } else {
                        if(isShowing()) {
                            if(closeListener != null){
                                closeListener.onAdDialogDismiss();
                            }

                            dismiss();
                        }
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }
                
            }
        });
        
        asyncIv = (AsyncImageView) view.findViewById(ResId.get_tencent_singlegame_adsdk_imgad_iv());
        
        asyncIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Takes the last entry of mDefalutGameInfoJson as the advertised game, so a list
            	// of 5 gives index 4; an empty list makes get throw, which is logged and leaves
            	// the dialog open.
            	if (AdNetworkHandler.getInstance(mContext).mDefalutGameInfoJson != null) {
                    int index = AdNetworkHandler.getInstance(mContext).mDefalutGameInfoJson.length();
                    try {
                    	System.gc();
                        JSONObject jo = (JSONObject) AdNetworkHandler.getInstance(mContext).mDefalutGameInfoJson.get(index - 1);
                        if(jo != null){
                            // Dismisses before reporting the click stat (type 1, action 2) and
                            // passing the entry to clickDownloadItem with the same type and INDEX.
                            dismiss();
                            AdNetworkHandler.getInstance(mContext).sendTLogStat(1, 2, new ArrayList<Integer>(Arrays.asList(INDEX)));
                            StartDialog.clickDownloadItem(StartDialog.mContext, jo, 1, INDEX);
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                }
            }
        });
        
        setUIData();
        LogUtils.i("startDialog init end ");
    }
    
    /**
     * 设置UI数据显示
     */
    public void setUIData() {
    	DisplayMetrics dm = new DisplayMetrics();
        this.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        mDisplayWidth = dm.widthPixels;
        mDisplayHeight = dm.heightPixels;
        
        startImageUrl = "";
        /** 判断横屏或竖屏 */
        UIUtils.isLandOrienation();
        // The screen size just read selects vStartImgUrl when taller than wide, otherwise
        // hStartImgUrl.
        if (mDisplayHeight > mDisplayWidth) {
            startImageUrl = AdNetworkHandler.getInstance(mContext).vStartImgUrl;
        } else {
            startImageUrl = AdNetworkHandler.getInstance(mContext).hStartImgUrl;
        }
        // The listener passed here is what receives updateImage calls; a null result goes to the
        // else branch below.
        final Bitmap bm = ImageManager.from(AdSDKInner.getInstance().getContext()).loadImage(startImageUrl, START_IMG, this);
    	/** 显示开始对话框 */
        if (bm != null && asyncIv != null) {
            // Posted to the UI thread because it changes views and may show or dismiss the dialog.
            AdSDKInner.getInstance().runOnUIThread(new Runnable() {
                @Override
                public void run() {
                	System.gc();
                	LogUtils.i("startDialog setImageBitmap1");
                	asyncIv.setImageBitmap(bm);
    				LogUtils.i("startDialog setImageBitmap2");
                	// While in game the dialog is dismissed instead of shown, firing
                	// onStartADClose.
                	if (!AdSDKInner.getInstance().mInGame) {
                		LogUtils.i("startDialog setImageBitmap3");
    					/** 广告和广告之间间隔X分钟才出现。*/
                    	long nowTime = System.currentTimeMillis();
                        boolean isAllow = false;
                        try {
							long lastClickTime = AppCacheUtils.get(mContext).getLong("startDialogShowTime", 0);
							// A stored time of 0 always passes; otherwise, with
							// actionDisplayFrequency 3, the gap must be at least 3 * 60 * 1000 =
							// 180000 ms since the last show.
							if (lastClickTime == 0 || (nowTime - lastClickTime) >= (AdNetworkHandler.getInstance(mContext).actionDisplayFrequency * 60L * 1000L)) {
								isAllow = true;
							}
							// A failed interval check closes the dialog here, so it is not left
							// waiting for a later attempt.
							if (!isAllow) {
								LogUtils.i("startDialog dismiss 3");
								dismiss();
								LogUtils.i("startDialog dismiss 4");
							} else {
								LogUtils.i("启动广告时间间隔判断通过");
								/** 不下过了就不再提示 */
								if (AdNetworkHandler.getInstance(mContext).actionNoLongerShow < 0) {
									LogUtils.i("启动广告开始广告下载完成后不再提示判断");
									/** 开始下载完成后不再提示 */
									String appName = getDownloadAppName();
		                			long downTime = AppCacheUtils.get(mContext).getLong(appName, 0);
		                			if (downTime == 0) {
		                				LogUtils.i("启动广告没有下载");
		                				realShow();
		                			} else {
		                				LogUtils.i("startDialog dismiss 1");
		                				dismiss();
		                				LogUtils.i("startDialog dismiss 2");
		                			}
								} else {
									LogUtils.i("启动广告不进行广告下载完成后不再提示的判断");
									realShow();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							// Closed as a failed check is, unless it was already shown.
							if (!isShowing()) {
								dismiss();
							}
						}
                	} else {
                		LogUtils.i("startDialog dismiss 5");
                		dismiss();
                		LogUtils.i("startDialog dismiss 6");
                	}
                }
            });
        } else {
        	// With no bitmap available now the dialog is dismissed at once, which fires
        	// onStartADClose; a later updateImage can still trigger showStartAdView.
        	try {
        		LogUtils.i("startDialog  7");
				dismiss();
				LogUtils.i("startDialog  8");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
        }
    }
    
    /**
     * 真正显示
     */
    public void realShow() {
    	// Returns without showing, dismissing or updating the stored time while the game is not in
    	// front, so the interval gate does not restart.
    	if (!AdSDKInner.getInstance().mGameFront) {
			return;
		}
    	
    	System.gc();
    	
    	// Any start or pause dialog already up is hidden before this one is shown.
    	AdSDKInner.getInstance().hideStartAndPauseDialog();
    	LogUtils.i("startDialog show1");
    	/** 关闭按钮显示 */
		mCloseView.setVisibility(View.VISIBLE);
		show();
		LogUtils.i("startDialog show2");
		hideSystemUI();
		long nowTime = System.currentTimeMillis();
		// This time is what the interval gate in setUIData compares against on the next attempt.
		AppCacheUtils.get(mContext).put("startDialogShowTime", nowTime);
		
		System.gc();
    	// The exposure stat (type 1, action 1) is sent only after show() has run.
    	AdNetworkHandler.getInstance(mContext).sendTLogStat(1, 1, new ArrayList<Integer>(Arrays.asList(INDEX)));
		
		System.gc();
    	if (null != mStartADListener) {
    		mStartADListener.onStartADShow();
        }
    }

	/**
	 * 获取下载应用的名称
	 */
	public String getDownloadAppName() {
		// Uses the last entry, as the poster click does; a null list throws here outside the try,
		// and an empty list makes get throw inside it, so "" is returned.
		int index = AdNetworkHandler.getInstance(mContext).mDefalutGameInfoJson.length();
		JSONObject obj ;
		String name = "";
		try {
			obj = (JSONObject)AdNetworkHandler.getInstance(mContext).mDefalutGameInfoJson.get(index  - 1);
			if(obj != null){
				name = ParseUtil.parseString(obj, "sGameName");
			}
		} catch (Exception e) {}
		return name;
	}

	@Override
	public void onNetworkAdDataGet() {
		// Reruns the URL choice, image lookup and show checks with the data just received.
		setUIData();
	}

    @Override
    public void dismiss() {
    	// The inner catch lets unregistration and onStartADClose still run when the window
    	// dismissal throws; onStartADClose fires on every call, including the many dismiss paths
    	// in setUIData.
    	try{
    		System.gc();
    		try {
    			super.dismiss();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	
			AdNetworkHandler.getInstance(getContext()).unregisterNetworkDataListener(StartDialog.class.getName());
			
			/** 启动广告关闭 */
			if (null != mStartADListener) {
				mStartADListener.onStartADClose();
	        }
    	} catch (Exception e) {	}
    }
	
	/***
	 * 图片下载完成回调
	 */
	@Override
	public void updateImage(String imageToken, String url, SoftReference<Bitmap> data) {
		// Acts only for START_IMG with a bitmap still held by the SoftReference and an Activity
		// context; instead of setting the image itself, it asks AdSDKInner on the UI thread to
		// show the start ad view.
		if(START_IMG.equals(imageToken)) {
			if(data != null) {
				Bitmap bmp = data.get();
				if(mContext instanceof Activity ){
					final Activity activity = (Activity)mContext;
					if (bmp != null && asyncIv != null) {
						activity.runOnUiThread(new Runnable() {
				            @Override
				            public void run() {
				            	LogUtils.i("setImageBitmap call");
				     			AdSDKInner.getInstance().showStartAdView();
				            }
				        });
					}
				}
			}
		}
	}

}
