/*
 * Shows a floating ad icon over the host app and manages its position, its shrunken edge state and
 * its dialog. The icon is either a separate window added through WindowManager or a child of the
 * activity's content view, depending on the constructor flag. Dragging moves it, and on release it
 * snaps to the nearer side edge; after a Timer delay, a message swaps it for a narrow edge bitmap.
 * A tap that was not a drag opens an AdDialog. The icon image is fetched by URL through
 * ImageManager, turned into a rounded, scaled copy on a background handler, and applied on the
 * main thread. Only the two-argument constructor runs init, so the other constructors leave the
 * window, root view, timer and bitmaps null.
 */
package com.tencent.singlegame.adsdk.floatview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tencent.singlegame.adsdk.AdSDKInner;
import com.tencent.singlegame.adsdk.ResId;
import com.tencent.singlegame.adsdk.core.BussinessHandler;
import com.tencent.singlegame.adsdk.core.image.IImageManagerListener;
import com.tencent.singlegame.adsdk.core.image.ImageManager;
import com.tencent.singlegame.adsdk.core.image.ImageUtils;
import com.tencent.singlegame.adsdk.dialog.AdDialog;
import com.tencent.singlegame.adsdk.dialog.IAdViewCloseListener;
import com.tencent.singlegame.adsdk.logic.AdNetworkHandler;
import com.tencent.singlegame.adsdk.logic.IAdNetworkHandlerListener;
import com.tencent.singlegame.adsdk.utils.LogUtils;
import com.tencent.singlegame.adsdk.utils.ResourceUtils;
import com.tencent.singlegame.adsdk.utils.UIUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The view is its own touch listener, its own image-load callback for the icon, its own
 * dialog-close callback and its own ad-data callback.
 */
public class FloatView extends FrameLayout implements View.OnTouchListener, IImageManagerListener,
        IAdViewCloseListener, IAdNetworkHandlerListener {

    /**
     * Captured when the field initializer runs, right after super(). It converts the dp sizes used
     * below, 34x58 for edge bitmaps and 65x65 for the icon, into pixels.
     */
    private final float density = getContext().getResources().getDisplayMetrics().density;
    // 定时器相关
    private final int HANDLER_TYPE_HIDE_LOGO = 100;
    private final int HANDLER_TYPE_CANCEL_ANIM = 101;

    /**
     * Sent as the only list element in the visibility statistic.
     */
    public static final int INDEX = 0;

    /**
     * Passed to ImageManager.loadImage and checked in updateImage, so that callbacks for other
     * images are ignored.
     */
    public static final String FLOAT_ICON_TOKEN = "FLOATICON";

    /**
     * Set only in window mode, from AdSDKInner. Its x and y are the window position that drag and
     * snap rewrite.
     */
    private WindowManager.LayoutParams mWmParams;
    private WindowManager mWindowManager;
    private Context mContext;
    private ImageView mIvFloatLogo;
    private AdDialog mAdDialog;

    /**
     * Side the icon last snapped to. It chooses the edge bitmap and the image gravity when the
     * icon shrinks.
     */
    private boolean mIsRight;
    /**
     * Set by timerForHide and cleared by the first hide message that shrinks the icon, so later
     * ticks of the repeating task do nothing.
     */
    private boolean mCanHide;
    /**
     * Touch offset inside the view at ACTION_DOWN. Subtracting it from the raw screen position
     * keeps the grab point under the finger.
     */
    private float mTouchStartX, mTouchStartY;
    /**
     * Display size in pixels, read once in addToParent and used for snapping.
     */
    private int mScreenWidth;
    private int mScreenHeight;
    private boolean mDraging;
    /**
     * One Timer thread per view, used only for the hide delay and cancelled in destroy.
     */
    private Timer mTimer;
    private TimerTask mTimerTask;

    /**
     * Icon as delivered by ImageManager, before rounding and scaling.
     */
    private Bitmap mIconShowBitmap;
    /**
     * Rounded 65dp copy of mIconShowBitmap. It stays null until doGenerateRealBitmap finishes.
     */
    private Bitmap mIconShowBitmapReal;

    private boolean bIconReady = false;
    /**
     * Decides whether setFloatIcon shows or hides the view once the icon has loaded.
     */
    private boolean bNeedShow = false;

    /**
     * Narrow 34x58dp images shown while the icon is shrunk at the left or right edge.
     */
    private Bitmap mLeftIconBitmap, mRightIconBitmap;

    /**
     * The activity's android.R.id.content view. It is set only in overlay mode and only when the
     * context is an Activity.
     */
    private ViewGroup mRootView;
    private FrameLayout.LayoutParams mFrameLayoutParams;

    private boolean mUseWindowManger = false;

    /**
     * Tag looked up in the content view so that a second view with this tag is never added there.
     */
    private static final String mViewTag = "SdkFloatView";

    public FloatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FloatView(Context context) {
        super(context);
    }

    /**
     * The only constructor that builds the view. Any exception from init setup leaves a partly
     * initialised view instead of failing.
     */
    public FloatView(Context context, boolean useWindowManger) {
        super(context);
        try {
            this.mUseWindowManger = useWindowManger;
            init(context);
        } catch (Exception ex) {
            return;
        }

    }

    /**
     * addToParent must come first: it sets mWindowManager and inflates mIvFloatLogo, which later
     * steps and handlers rely on. Catching OutOfMemoryError keeps a failed bitmap decode in
     * initIconHideBitmap from crashing the host.
     */
    private void init(Context context) {
        mContext = context;
        try {
            addToParent();
            mTimer = new Timer();
            AdNetworkHandler.getInstance(context).registerNetworkDataListener(FloatView.class.getName(), this);
            initIconHideBitmap();
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Adds the window only while the view has no parent. IllegalStateException, which
     * WindowManager throws for a view that is already added, falls back to updating that window's
     * layout.
     */
    private void safeAddToWindowManager() {
        try {
            if (mWindowManager != null && getParent() == null) {
                mWindowManager.addView(this, mWmParams);
            }
        } catch (IllegalStateException ex) {
            if(mWindowManager!=null) {
                mWindowManager.updateViewLayout(this, mWmParams);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Used only in window mode. It does nothing until the view is attached, and layout errors are
     * logged instead of thrown.
     */
    private void safeUpdateToWindowManager() {
        try {
            if (getParent() != null) {
                mWindowManager.updateViewLayout(this, mWmParams);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the screen size, inflates the content, installs the back-key handler, then attaches in
     * the chosen mode. In window mode with no prepared params it returns early, so the view stays
     * unattached and visibility is not changed here.
     */
    private void addToParent() {
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        Display display = mWindowManager.getDefaultDisplay();
        display.getMetrics(dm);
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;

        View view = createView(mContext);
        view.setBackgroundColor(0x00000000);
        addView(view);

        // Back key-down hides the floating ad through AdSDKInner and consumes the event. This
        // needs focus, which is only requested in overlay mode.
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        AdSDKInner.getInstance().hideFloatingAdViewInner();
                        LogUtils.d("FloatView onKeyBack hide float");
                        return true;
                    }
                }
                return false;
            }
        });

        if (mUseWindowManger) {
            this.mWmParams = AdSDKInner.getInstance().getPreparedFloatServiceParams();
            if (mWmParams == null) {
                return;
            }
            safeAddToWindowManager();
        } else {

            if (mFrameLayoutParams == null) {
                mFrameLayoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                mFrameLayoutParams.leftMargin = 0;
                // Starts at the left edge, centred vertically for a 60dp icon. For example, with a
                // height of 1920 px at density 3: (1920 - 180) / 2 = 870.
                mFrameLayoutParams.topMargin = (int) (dm.heightPixels - 60 * UIUtils.density) / 2;
            }
            if (mContext instanceof Activity) {
                Activity activity = (Activity) mContext;
                mRootView = (ViewGroup) activity.findViewById(android.R.id.content);
                setTag(mViewTag);
                // Searches the whole content view for the tag, so at most one view tagged this way
                // is attached per activity.
                if (mRootView.findViewWithTag(mViewTag) == null) {
                    mRootView.addView(this, mFrameLayoutParams);
                }
                setFocusable(true);
                setFocusableInTouchMode(true);
            }
        }

        // Starts hidden. Setting an icon bitmap later makes it visible.
        setVisibility(INVISIBLE);
    }

    /**
     * Inflates with no parent, so the layout's root LayoutParams are dropped. The same inflated
     * root gets both the touch and click listeners, and onTouch returning false lets the click
     * still fire.
     */
    private View createView(Context context) {

        int layoutId = ResId.get_tencent_singlegame_float_view();

        View rootFloatView = LayoutInflater.from(context).
                inflate(layoutId, null);

        int imageViewId = ResId.get_tencent_singlegame_adsdk_float_view_icon_imageView();
        mIvFloatLogo = (ImageView) rootFloatView.findViewById(imageViewId);//这个是需要用的，在这个里面切换图片样式
        rootFloatView.setOnTouchListener(this);
        rootFloatView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    LogUtils.i("floatview clicked 1");
                    // A gesture that became a drag is not a tap.
                    if (!mDraging) {
                        if (mAdDialog == null) {
                            mAdDialog = new AdDialog(context);
                        } else {
                            // An existing dialog is dismissed first, then shown again below.
                            mAdDialog.dismiss();
                        }
                        // Cancels both the pending hide message and the repeating task, so the
                        // icon stays full size while the dialog is open.
                        mTimerHandler.removeMessages(HANDLER_TYPE_HIDE_LOGO);
                        if (mTimerTask != null) {
                            mTimerTask.cancel();
                            mTimerTask = null;
                        }
                        System.gc();
                        if (!mAdDialog.isShowing()) {
                            LogUtils.i("floatview clicked 2");
                            mAdDialog.show();
                            // UI data is filled in after show().
                            mAdDialog.setUIData();
                        }

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Measures with UNSPECIFIED specs so the content has its natural size before it is
        // attached anywhere.
        rootFloatView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return rootFloatView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every touch event cancels the pending shrink. Snapping on ACTION_UP schedules a new one.
        removeTimerTask();
        // Raw coordinates are screen positions used for placement. getX and getY below are offsets
        // within the view.
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchStartX = event.getX();
                mTouchStartY = event.getY();
                // Restores the full-size icon in case the view had shrunk to the edge bitmap.
                refreshFloatIconBitmap();
                if (mUseWindowManger) {
                    safeUpdateToWindowManager();
                } else {
                    mRootView.updateViewLayout(this, mFrameLayoutParams);
                }
                mDraging = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mUseWindowManger) {
                    // Window mode compares x with half the screen width. With width 1080, x = 600
                    // becomes 1080 on the right, and x = 400 becomes 0.
                    if (mWmParams.x >= mScreenWidth / 2) {
                        mWmParams.x = mScreenWidth;
                        mIsRight = true;
                    } else if (mWmParams.x < mScreenWidth / 2) {
                        mIsRight = false;
                        mWmParams.x = 0;
                    }
                } else {
                    // Overlay mode compares against half the free width. With width 1080 and a 195
                    // px view the threshold is 442, so leftMargin 500 snaps to 885.
                    if (mFrameLayoutParams.leftMargin >= (mScreenWidth - v.getWidth()) / 2) {// over half width
                        mFrameLayoutParams.leftMargin = (mScreenWidth - v.getWidth());
                        mIsRight = true;
                        mFrameLayoutParams.rightMargin = 0;
                    } else {
                        mFrameLayoutParams.leftMargin = 0;
                        mIsRight = false;
                        mFrameLayoutParams.rightMargin = (mScreenWidth - v.getWidth());
                    }
                }
                // Shows the full icon at the new side and starts the 5000 ms shrink delay.
                refreshFloatIconBitmap();
                refreshFloatMenuOnly(mIsRight);
                timerForHide(false);
                if (mUseWindowManger) {
                    safeUpdateToWindowManager();
                } else {
                    // Fixes the frame to the content's current size so the snapped margins place
                    // it exactly.
                    mFrameLayoutParams.width = v.getWidth();
                    mFrameLayoutParams.height = v.getHeight();
                    mRootView.updateViewLayout(this, mFrameLayoutParams);
                }

                mTouchStartY = 0;
                mTouchStartX = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float moveX = event.getX();
                float moveY = event.getY();
                // Both axes must move more than 3 px before this counts as a drag. A purely
                // horizontal or purely vertical slide leaves mDraging false, and the click still
                // fires. Once begun, a drag lasts until the next ACTION_DOWN: the view follows the
                // finger, so the later offsets inside it stay small.
                if (mDraging || Math.abs(mTouchStartX - moveX) > 3
                        && Math.abs(mTouchStartY - moveY) > 3) {
                    mDraging = true;
                    if (mUseWindowManger) {
                        // Example: raw x 700 with a grab offset of 40 puts the left edge at 660.
                        mWmParams.x = (int) (x - mTouchStartX);
                        mWmParams.y = (int) (y - mTouchStartY);
                        safeUpdateToWindowManager();
                    } else {
                        mFrameLayoutParams.leftMargin = (int) (x - mTouchStartX);
                        mFrameLayoutParams.topMargin = (int) (y - mTouchStartY);
                        mRootView.updateViewLayout(this, mFrameLayoutParams);
                    }
                    // Returns false so the click listener still runs. The click itself checks
                    // mDraging.
                    return false;
                } else {
                    mDraging = false;
                }
                break;
        }
        return false;
    }

    /**
     * Created without a Looper, so it binds to the thread that constructs the view. Timer-thread
     * messages are therefore handled on the thread that built the view.
     */
    final Handler mTimerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HANDLER_TYPE_HIDE_LOGO) {
                try {
                    if (mCanHide) {
                        if (mIsRight) {
                            mIvFloatLogo.setImageBitmap(mRightIconBitmap);
                        } else {
                            mIvFloatLogo.setImageBitmap(mLeftIconBitmap);
                        }
                        mCanHide = false;
                        // After the image swap, updates gravity and, in overlay mode, resizes the
                        // frame to the edge bitmap.
                        refreshFloatMenu(mIsRight);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Replaces any previous task. needQuick waits 200 ms instead of 5000 ms for the first tick,
     * and ticks then repeat every 3000 ms, but mCanHide limits the effect to one shrink.
     */
    private void timerForHide(boolean needQuick) {
        mCanHide = true;
        try {
            if (mTimerTask != null) {
                try {
                    mTimerTask.cancel();
                    mTimerTask = null;
                } catch (Exception inner) {

                }
            }
            mTimerTask = new TimerTask() {
                public void run() {
                    Message message = mTimerHandler.obtainMessage();
                    message.what = HANDLER_TYPE_HIDE_LOGO;
                    mTimerHandler.sendMessage(message);
                }
            };
            if (mCanHide && mTimer != null) {
                if (needQuick)
                    mTimer.schedule(mTimerTask, 200, 3000);
                else
                    mTimer.schedule(mTimerTask, 5000, 3000);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops future ticks. A hide message that a tick has already posted is still delivered.
     */
    private void removeTimerTask() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }


    /**
     * Window mode removes synchronously, and only when attached. Overlay mode removes from the
     * content view directly.
     */
    private void removeFloatView() {
        try {
            if (mUseWindowManger) {
                if (this.getParent() != null) {
                    mWindowManager.removeViewImmediate(this);
                }
            } else {
                mRootView.removeView(this);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Sets only the image's gravity and margin for the side. The container's size is not changed,
     * unlike in refreshFloatMenu.
     */
    private void refreshFloatMenuOnly(boolean right) {
        FrameLayout.LayoutParams paramsFloatImage = (FrameLayout.LayoutParams) mIvFloatLogo
                .getLayoutParams();
        if (right) {
            paramsFloatImage.gravity = Gravity.RIGHT;
            paramsFloatImage.rightMargin = 0;
        } else {
            paramsFloatImage.gravity = Gravity.LEFT;
            paramsFloatImage.leftMargin = 0;
        }
        mIvFloatLogo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mIvFloatLogo.setLayoutParams(paramsFloatImage);
    }

    /**
     * Runs after the shrink. Overlay mode also resizes the frame to the edge bitmap's pixel size;
     * a null edge bitmap throws there, and the catch below logs it.
     */
    private void refreshFloatMenu(boolean right) {
        try {
            if (mUseWindowManger) {
                if (right) {
                    FrameLayout.LayoutParams paramsFloatImage = (FrameLayout.LayoutParams) mIvFloatLogo
                            .getLayoutParams();
                    paramsFloatImage.gravity = Gravity.RIGHT;
                    mIvFloatLogo.setLayoutParams(paramsFloatImage);
                } else {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mIvFloatLogo
                            .getLayoutParams();
                    params.gravity = Gravity.LEFT;
                    mIvFloatLogo.setLayoutParams(params);
                }
            } else {
                FrameLayout.LayoutParams paramsFloatImage = (FrameLayout.LayoutParams) mIvFloatLogo
                        .getLayoutParams();
                if (right) {
                    paramsFloatImage.gravity = Gravity.RIGHT;
                    paramsFloatImage.rightMargin = 0;
                    mFrameLayoutParams.width = mRightIconBitmap.getWidth();
                    mFrameLayoutParams.height = mRightIconBitmap.getHeight();
                } else {
                    paramsFloatImage.gravity = Gravity.LEFT;
                    paramsFloatImage.leftMargin = 0;
                    mFrameLayoutParams.width = mLeftIconBitmap.getWidth();
                    mFrameLayoutParams.height = mLeftIconBitmap.getHeight();
                }
                mIvFloatLogo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                mIvFloatLogo.setLayoutParams(paramsFloatImage);

                if (this.getParent() != null) {
                    mRootView.updateViewLayout(this, mFrameLayoutParams);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the right and left drawables by resource name and scales both to the edge size.
     */
    private void initIconHideBitmap() {
        Drawable drawable = getContext().getResources().getDrawable(
                ResourceUtils.getDrawableId(mContext, "tencent_singlegame_adsdk_image_float_right"));
        mRightIconBitmap = getIconHideBitmapFromDrawable(drawable);

        drawable = getContext().getResources().getDrawable(
                ResourceUtils.getDrawableId(mContext, "tencent_singlegame_adsdk_image_float_left"));
        mLeftIconBitmap = getIconHideBitmapFromDrawable(drawable);
    }

    /**
     * Scales to 34x58dp. At density 2 a 100x100 source gets factors 0.68 and 1.16, giving 68x116
     * px. The source is recycled when createBitmap returned a new bitmap. A null drawable or any
     * exception yields null.
     */
    private Bitmap getIconHideBitmapFromDrawable(Drawable drawable) {
        Bitmap bitmap = null;
        try {
            if (drawable != null) {
                Bitmap tmp = ImageUtils.getBitmapFromDrawable(drawable);
                float scaleWidth = 34 * density / tmp.getWidth();
                float scaleHeight = 58 * density / tmp.getHeight();
                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleHeight);
                bitmap = Bitmap.createBitmap(tmp, 0, 0, tmp.getWidth(), tmp.getHeight(), matrix, true);
                if (tmp != null) {
                    if (bitmap != tmp && !tmp.isRecycled()) {
                        tmp.recycle();
                        System.gc();
                    }
                }
            }
        } catch (Exception ex) {

        }
        return bitmap;
    }

    /**
     * Cancels a pending shrink, then uses the cached icon or starts loading it. Afterwards it
     * attaches or relayouts the view in whichever mode is active.
     */
    public void show() {
        try {
            mTimerHandler.removeMessages(HANDLER_TYPE_HIDE_LOGO);
            if (mIconShowBitmap != null) {
                setFloatIconBitmap();
            } else {
                setFloatIcon();
            }
        } catch (Exception ex) {

        }
        try {
            if (mUseWindowManger && mWindowManager != null && mWmParams != null) {
                safeUpdateToWindowManager();
            } else {
                if (mRootView != null) {
                    if (getParent() == null) {
                        if (mRootView.findViewWithTag(mViewTag) == null) {
                            mRootView.addView(this, mFrameLayoutParams);
                        }
                    } else {
                        mRootView.updateViewLayout(this, mFrameLayoutParams);
                    }
                } else {
                    LogUtils.d(" mRootView  is null!");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The hide message is sent before the task is cancelled, so a pending shrink (if mCanHide) is
     * still applied by the handler. Pending icon-ready messages are dropped so the view isn't made
     * visible again after GONE.
     */
    public void hide() {
        try {
            if(mAdDialog!=null){
                mAdDialog.dismiss();
                mAdDialog = null;
            }
            Message message = mTimerHandler.obtainMessage();
            message.what = HANDLER_TYPE_HIDE_LOGO;
            mTimerHandler.sendMessage(message);
            removeTimerTask();
            if (handler != null)
                handler.removeMessages(MSG_ICON_BITMAP_READY);
            setVisibility(View.GONE);
        } catch (Exception ex) {

        }
    }

    /**
     * Order: hide and detach the view, drop the window, remove the network listener, then stop the
     * Timer thread. After Timer.cancel, a later schedule call throws IllegalStateException, which
     * timerForHide catches.
     */
    public void destroy() {
        try {
            hide();
            removeFloatView();
            mWindowManager = null;
            mTimerHandler.removeMessages(HANDLER_TYPE_HIDE_LOGO);
            AdNetworkHandler.getInstance(getContext()).unregisterNetworkDataListener(FloatView.class.getName());
            mTimer.cancel();
        } catch (Exception ex) {

        }
    }

    public void setFloatIconNeedShowOrHide(boolean bShow) {
        bNeedShow = bShow;
        setFloatIcon();
    }

    /**
     * Uses the floating image URL from AdNetworkHandler and passes this as the load listener. Only
     * when loadImage hands back a bitmap right away does this method store it and show or hide the
     * view according to bNeedShow.
     */
    public void setFloatIcon() {
        try {
            String url = AdNetworkHandler.getInstance(AdSDKInner.getInstance().getContext()).floatingImgUrl;
            Bitmap bm = ImageManager.from(AdSDKInner.getInstance().getContext()).loadImage(url,
                    FLOAT_ICON_TOKEN, this);
            if (bm != null) {
                if (mIvFloatLogo != null) {
                    setIconShowBitmap(bm);
                    LogUtils.i("call setFloatIcon showFloat1");
                    if (bNeedShow) {
                        LogUtils.i("call setFloatIcon showFloat2");
                        this.show();
                    } else {
                        LogUtils.i("call setFloatIcon hideFloat3");
                        this.hide();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keeps the downloaded icon. A new icon makes the scaled one of the old icon stale.
     */
    private void setIconShowBitmap(Bitmap bitmap) {
        if (bitmap != mIconShowBitmap) {
            mIconShowBitmapReal = null;
        }
        mIconShowBitmap = bitmap;
    }

    /**
     * Called after the dialog closes, so the icon shrinks after 200 ms instead of 5000 ms.
     */
    public void smallFloatIcon() {
        timerForHide(true);
    }

    /**
     * Returns only the finished scaled copy, otherwise null. The first call with a raw icon starts
     * generation and returns null; when it finishes, MSG_ICON_BITMAP_READY calls
     * setFloatIconBitmap, which calls this again and gets the copy. With no raw icon it starts the
     * load instead.
     */
    public Bitmap getIconShowBitmap() {
        if (mIconShowBitmapReal != null) {
            return mIconShowBitmapReal;
        } else if (mIconShowBitmap != null) {
            doGenerateRealBitmap();
        } else {
            setFloatIcon();
        }
        return null;
    }

    /**
     * Runs on BussinessHandler, off the UI thread. It rounds corners with radius 14 and scales to
     * 65dp square, which is 195x195 px at density 3. The ready message is sent before the
     * temporary bitmap is recycled, and the temporary is recycled only when it differs from the
     * result.
     */
    private void doGenerateRealBitmap() {
        try {
            BussinessHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    Bitmap tmp = ImageUtils.getRoundBitmap(mIconShowBitmap, 14);
                    float scaleWidth = 65 * density / tmp.getWidth();
                    float scaleHeight = 65 * density / tmp.getHeight();
                    Matrix matrix = new Matrix();
                    matrix.postScale(scaleWidth, scaleHeight);
                    mIconShowBitmapReal = Bitmap.createBitmap(tmp, 0, 0, tmp.getWidth(),
                            tmp.getHeight(), matrix, true);
                    handler.sendEmptyMessage(MSG_ICON_BITMAP_READY);
                    try {
                        if (tmp != null) {
                            if (!tmp.isRecycled() && tmp != mIconShowBitmapReal) {
                                tmp.recycle();
                            }
                        }
                        System.gc();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
        }
    }

    /**
     * Applies the scaled icon and, in overlay mode, sizes the frame to it. It makes the view
     * visible even when the icon is not ready yet, unless mIvFloatLogo is null.
     */
    private void setFloatIconBitmap() {
        try {
            Bitmap showBitmap = getIconShowBitmap();
            if (showBitmap != null) {
                // 如果悬浮窗控件还没初始化，则不进行图标设置
                if (mIvFloatLogo != null) {
                    LogUtils.i("setFloatIconBitmap real show float");
                    mIvFloatLogo.setImageBitmap(showBitmap);
                    if (!mUseWindowManger) {
                        mFrameLayoutParams.width = showBitmap.getWidth();
                        mFrameLayoutParams.height = showBitmap.getHeight();
                    }
                }
            }
            mIvFloatLogo.setBackgroundColor(0x00000000);
            if (mIvFloatLogo.getBackground() != null) {
                mIvFloatLogo.getBackground().setAlpha(0);
            }
            if (getVisibility()!=View.VISIBLE) {
                setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reports a statistic each time the view returned by FloatViewHelper becomes visible.
     * Visibility changes of other views in the chain do not report.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (changedView == FloatViewHelper.getFloatView()) {
            if (visibility == View.VISIBLE) {
                AdNetworkHandler.getInstance(mContext).sendTLogStat(3, 1, new ArrayList<Integer>(Arrays.asList(INDEX)));
            }
        }

    }

    /**
     * Same as setFloatIconBitmap, except the view is made visible only when the scaled icon
     * exists.
     */
    private void refreshFloatIconBitmap() {
        try {
            if (mIvFloatLogo != null) {
                Bitmap showBitmap = getIconShowBitmap();
                if (showBitmap != null) {
                    mIvFloatLogo.setImageBitmap(showBitmap);
                    if (!mUseWindowManger) {
                        mFrameLayoutParams.width = showBitmap.getWidth();
                        mFrameLayoutParams.height = showBitmap.getHeight();
                    }
                    setVisibility(View.VISIBLE);
                }
                mIvFloatLogo.setBackgroundColor(0x00000000);
                if (mIvFloatLogo.getBackground() != null) {
                    mIvFloatLogo.getBackground().setAlpha(0);
                }
            }
        } catch (Exception ex) {

        }
    }

    private static final int MSG_ICON_BITMAP_READY = 1;

    /**
     * Bound to the main Looper, so icon-ready messages from the background thread update views on
     * the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case MSG_ICON_BITMAP_READY:
                        setFloatIconBitmap();
                        break;

                    default:
                        break;
                }
            } catch (Exception ex) {

            }
        }

    };

    /**
     * Callbacks may arrive off the UI thread, so showing is handed to AdSDKInner's UI-thread
     * runner and FloatViewHelper.showFloat.
     */
    public void processFloatIconOnUIThread() {
        try {
            AdSDKInner.getInstance().runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    LogUtils.d("processFloatIconOnUIThread1");
                    FloatViewHelper.showFloat();
                    LogUtils.d("processFloatIconOnUIThread2");
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Filters on FLOAT_ICON_TOKEN. A reference whose bitmap has already been collected is ignored.
     * A new bitmap clears the stale scaled copy through setIconShowBitmap.
     */
    @Override
    public void updateImage(String token, String imageUrl, SoftReference<Bitmap> bitmapRef) {
        if (token.equals(FLOAT_ICON_TOKEN)) {
            if (bitmapRef != null) {
                bIconReady = true;
                if (mIvFloatLogo != null) {
                    Bitmap newBitmap = bitmapRef.get();
                    if (newBitmap != null) {
                        setIconShowBitmap(newBitmap);
                        processFloatIconOnUIThread();
                    }
                }
            }
        }
    }

    @Override
    public void onAdDialogDismiss() {
        // Shrinks the icon soon after the dialog closes, since opening the dialog cancelled the
        // earlier timer.
        smallFloatIcon();
    }

    @Override
    public void onNetworkAdDataGet() {
        processFloatIconOnUIThread();
    }
}
