/*
 * Static entry point for the ad SDK. init creates one AdSDK instance and hands its arguments to
 * the AdSDKInner singleton, which holds the real state; every later call logs and forwards to that
 * singleton. The splash, start and pause ad listeners live in static fields that callers read back
 * through getters. setPaused and setResumed toggle the inner foreground flag around hiding and
 * restoring the floating ad. uninit clears the instance so that init can run again.
 */
package com.tencent.singlegame.adsdk;

import android.content.Context;

import com.tencent.singlegame.adsdk.logic.AdNetworkHandler;
import com.tencent.singlegame.adsdk.utils.LogUtils;

public class AdSDK {
    /**
     * Stays null until init runs and again after uninit, so it decides whether init does any work.
     */
    private static AdSDK mAdSDK = null;
    private static Context mContext = null;
    private static SplashListener mSplashListener = null;
    private static StartADListener mStartADListener = null;
    private static PauseADListener mPauseADListener = null;

    private AdSDK(){

    }

    /**
     * adsdk init
     * @param context   app context
     * @param appVersion app version
     * @param appPlatId app plat id
     * @param screenOrientation screen orientation
     * @return AdSDK instance
     */
    public static AdSDK init(Context context, String appVersion, String appPlatId, int screenOrientation){
        // A repeat init returns the existing instance and ignores its new arguments, so changing
        // the version, platform id or orientation needs uninit first.
        if(mAdSDK != null){
            // 已经init过，直接返回
            return mAdSDK;
        }
        // The context is kept for the private showStartAdView overload, which needs it to reach
        // AdNetworkHandler.
        mContext = context;
        mAdSDK = new AdSDK();
        AdSDKInner.getInstance().init(context, appVersion, appPlatId, screenOrientation, false);
        return mAdSDK;
    }

    /**
     * 设置登录数据
     */
    public static void setLoginData(String appIdType, String appId, String openId, int loginType){
        LogUtils.i("appIdType:" + appIdType + ",appId:" + appId + ",openId:" + openId);
        AdSDKInner.getInstance().setLoginData(appIdType, appId, openId, loginType);
    }

    /**
     * 传入游戏内页面状态
     */
    public static void setInGameMode(boolean b){
        LogUtils.i(" call setInGameMode b:" + b);
        AdSDKInner.getInstance().setInGameMode(b);
    }

    /**
     * 游戏退到非前台时上报给SDK，SDK会隐藏浮窗广告
     */
    public static void setPaused() {
        LogUtils.i(" call setPaused");
        // The flag is cleared and the inner hide is used, the same hide as
        // hideFloatingAdViewTemporary, unlike the public hideFloatingAdView.
        AdSDKInner.getInstance().mGameFront = false;
        AdSDKInner.getInstance().hideFloatingAdViewInner();
    }

    /**
     * 游戏切换到前台后，再上报给SDK；需要时SDK会恢复浮窗广告
     */
    public static void setResumed() {
        LogUtils.i(" call setResumed");
        AdSDKInner.getInstance().mGameFront = true;
        // The ad is re-shown only when the inner state reports it is needed; otherwise resuming
        // just marks the game as in front.
        if(AdSDKInner.getInstance().getFloatViewNeedShow()) {
            AdSDKInner.getInstance().showFloatingAdView();
        }
    }

    /**
     * 开屏广告监听器
     */
    public static void setSplashListener(SplashListener splashListener){
        AdSDK.mSplashListener = splashListener;
    }

    public static SplashListener getSplashListener(){
        return AdSDK.mSplashListener;
    }

    /**
     * 游戏启动广告监听器
     */
    public static void setStartADListener(StartADListener startADListener){
        AdSDK.mStartADListener = startADListener;
    }

    public static StartADListener getStartADListener(){
        return AdSDK.mStartADListener;
    }

    /**
     * 暂停广告监听器
     */
    public static void setPauseADListener(PauseADListener pauseADListener){
        mPauseADListener = pauseADListener;
    }

    public static PauseADListener getPauseADListener(){
        return AdSDK.mPauseADListener;
    }

    /**
     * 显示浮窗广告位
     */
    public static void showFloatingAdView() {
        LogUtils.i("call showFloatingAdView");
        AdSDKInner.getInstance().showFloatingAdView();
    }

    /**
     * 隐藏浮窗广告位
     */
    public static void hideFloatingAdView() {
        LogUtils.i("call hideFloatingAdView");
        AdSDKInner.getInstance().hideFloatingAdView();
    }

    /**
     * The foreground flag is left unchanged here, so only setPaused marks the game as in the
     * background.
     */
    public static void hideFloatingAdViewTemporary() {
        LogUtils.i("call hideFloatingAdViewTemporary");
        AdSDKInner.getInstance().hideFloatingAdViewInner();
    }

    /**
     *  展示游戏启动广告
     */
    public static void showStartAdView() {
        LogUtils.i("call showStartAdView");
        AdSDKInner.getInstance().showStartAdView();
    }

    private static void showStartAdView(String appIdType, String appId) {
        LogUtils.i("call showStartAdView2");
        // The open id comes from AdNetworkHandler, not from the caller, and login type 1 is fixed;
        // the ad is then requested through showStartAdViewLately.
        String openId = AdNetworkHandler.getInstance(mContext).getOpenId();
        AdSDKInner.getInstance().setLoginData(appIdType, appId, openId, 1);
        AdSDKInner.getInstance().showStartAdViewLately();
    }

    /**
     * 展示暂停广告
     */
    public static void showPauseAdView(){
        LogUtils.i("call showPauseAdView");
        AdSDKInner.getInstance().showPauseAdView();
    }

    /**
     * 清空设置
     */
    public static void uninit(){
        AdSDKInner.getInstance().uninit();
        // Only the splash listener and the instance are reset; the start and pause listeners and
        // mContext keep their values across a later init.
        System.gc();
        mSplashListener = null;
        mAdSDK = null;
    }
}
