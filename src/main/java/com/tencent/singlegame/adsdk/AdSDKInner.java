package com.tencent.singlegame.adsdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.WindowManager;

import com.tencent.singlegame.adsdk.core.AsyncTaskManager;
import com.tencent.singlegame.adsdk.core.BussinessHandler;
import com.tencent.singlegame.adsdk.core.NetworkManager;
import com.tencent.singlegame.adsdk.dialog.PauseDialog;
import com.tencent.singlegame.adsdk.dialog.StartDialog;
import com.tencent.singlegame.adsdk.floatview.FloatViewHelper;
import com.tencent.singlegame.adsdk.logic.AdNetworkHandler;
import com.tencent.singlegame.adsdk.utils.LogUtils;
import com.tencent.singlegame.adsdk.utils.UIUtils;

/**
 * What AdSDK's public calls do: the game's data, the floating icon and the start and pause ads.
 */
public class AdSDKInner {
    /** The time the after-login ad list has to come before the start ad is shown. */
    private static final long START_AD_DELAY = 2000;
    /** The manifest meta-data that holds the game's channel. */
    private static final String META_CHANNEL = "CHANNEL";

    /**
     * The one instance, created by getInstance under its lock.
     */
    private static AdSDKInner mInstance;

    /** True while the game is in front: from init until setPaused, and again after setResumed. */
    public boolean mGameFront = true;
    public boolean mInGame = false;
    public int mOrientation;

    private Context mContext;
    private String mAppVersion;
    private String mAppPlatId;
    private boolean mIsUnityGame;
    /**
     * Whether the game asked for the icon. hideFloatingAdViewInner leaves this set, so the icon
     * can come back.
     */
    private boolean mFloatViewNeedShow = false;
    private WindowManager.LayoutParams mFloatServiceParams;
    private StartDialog mStartDialog;
    private PauseDialog mPauseDialog;

    public static synchronized AdSDKInner getInstance() {
        if (mInstance == null) {
            mInstance = new AdSDKInner();
        }
        return mInstance;
    }

    /**
     * A Unity game's icon gets a window of its own over the Activity; any other game's goes into
     * the Activity's content view.
     */
    public void init(Context context, String appVersion, String appPlatId, int screenOrientation, boolean isUnityGame) {
        mContext = context;
        mAppVersion = appVersion;
        mAppPlatId = appPlatId;
        mOrientation = screenOrientation;
        mIsUnityGame = isUnityGame;
        // Kept statically for UIUtils and taken again from this context at every init.
        UIUtils.density = context.getResources().getDisplayMetrics().density;
        // This is cleared on every init, so a non-Unity init never keeps an earlier Unity game's
        // window params.
        mFloatServiceParams = null;
        if (isUnityGame) {
            // A window that wraps the icon, with FLAG_NOT_FOCUSABLE so that key input stays with
            // the game.
            mFloatServiceParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            // With top-left gravity, the window's x and y are offsets from the screen's top-left
            // corner.
            mFloatServiceParams.gravity = Gravity.TOP | Gravity.LEFT;
        }
        // The network and task managers must be running before the first request is made.
        NetworkManager.init(context);
        AsyncTaskManager.start();
        AdNetworkHandler.getInstance(context).setAdDataFromCache();
        AdNetworkHandler.getInstance(context).sendBeforeLoginAdRequest();
        LogUtils.i("AdSDKInner init version:" + appVersion + ",platId:" + appPlatId + ",unity:" + isUnityGame);
    }

    public boolean isUnityGame() {
        return mIsUnityGame;
    }

    public WindowManager.LayoutParams getPreparedFloatServiceParams() {
        return mFloatServiceParams;
    }

    public Context getContext() {
        return mContext;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public String getAppPlatId() {
        return mAppPlatId;
    }

    /**
     * The game's channel from its manifest's meta-data, empty when it has none.
     */
    public String getAppChannel() {
        try {
            ApplicationInfo info = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),
                    PackageManager.GET_META_DATA);
            // String.valueOf turns any meta-data type into text; a numeric channel 123 comes back
            // as "123".
            if (info.metaData != null && info.metaData.get(META_CHANNEL) != null) {
                return String.valueOf(info.metaData.get(META_CHANNEL));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * The device id, empty when the game may not read it.
     */
    public String getIMEI() {
        // Without phone-state permission getDeviceId throws, and that gives "" like a null id.
        try {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception ex) {
            return "";
        }
    }

    public String getDeviceName() {
        return Build.MODEL;
    }

    public void setLoginData(String appIdType, String appId, String openId, int loginType) {
        // The login data must be set before the request, because the request goes out at once.
        AdNetworkHandler.getInstance(mContext).setLoginData(appIdType, appId, openId, loginType);
        AdNetworkHandler.getInstance(mContext).sendAfterLoginAdRequest();
    }

    public void setInGameMode(boolean inGame) {
        mInGame = inGame;
    }

    public boolean getFloatViewNeedShow() {
        return mFloatViewNeedShow;
    }

    public void showFloatingAdView() {
        // The flag is set before the post, so doNeedShowFloatingAdview sees it even before the UI
        // thread runs.
        mFloatViewNeedShow = true;
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                FloatViewHelper.showFloat();
            }
        });
    }

    public void hideFloatingAdView() {
        // Clearing the flag stops doNeedShowFloatingAdview from bringing the icon back.
        mFloatViewNeedShow = false;
        hideFloatingAdViewInner();
    }

    /**
     * Hides the icon but leaves it wanted, so that setResumed shows it again.
     */
    public void hideFloatingAdViewInner() {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                FloatViewHelper.hideFloat();
            }
        });
    }

    /**
     * Called when the after-login ad list has come.
     */
    public void doNeedShowFloatingAdview() {
        if (mFloatViewNeedShow && mGameFront) {
            showFloatingAdView();
        }
    }

    /**
     * The start ad: the dialog shows itself when its image is here and its rules allow it.
     */
    public void showStartAdView() {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Each call builds a new dialog. The field keeps only the latest one, and that is
                // the one hideStartAndPauseDialog can dismiss.
                mStartDialog = new StartDialog(mContext);
            }
        });
    }

    public void showPauseAdView() {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                mPauseDialog = new PauseDialog(mContext);
            }
        });
    }

    /**
     * The start ad once the after-login request just sent has had time to answer.
     */
    public void showStartAdViewLately() {
        // Posted on BussinessHandler after 2000 ms; uninit calls removeAllTask on the same
        // handler.
        BussinessHandler.getInstance().postDelay(new Runnable() {
            @Override
            public void run() {
                showStartAdView();
            }
        }, START_AD_DELAY);
    }

    public void hideStartAndPauseDialog() {
        // An exception from dismiss is only printed, so uninit still goes on to the network and
        // task managers.
        try {
            if (mStartDialog != null && mStartDialog.isShowing()) {
                mStartDialog.dismiss();
            }
            if (mPauseDialog != null && mPauseDialog.isShowing()) {
                mPauseDialog.dismiss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void runOnUIThread(Runnable runnable) {
        // An Activity runs the task at once when already on the UI thread; the Handler always
        // queues it.
        if (mContext instanceof Activity) {
            ((Activity) mContext).runOnUiThread(runnable);
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public void uninit() {
        // The icon and the dialogs go first, then the network, the tasks and any delayed posts.
        FloatViewHelper.destroyFloat();
        hideStartAndPauseDialog();
        NetworkManager.uninit(mContext);
        AsyncTaskManager.stop();
        BussinessHandler.getInstance().removeAllTask();
        LogUtils.i("AdSDKInner uninit");
    }
}
