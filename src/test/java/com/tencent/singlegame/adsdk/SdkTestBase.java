package com.tencent.singlegame.adsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import adserver.AdServerStub;

import com.tencent.singlegame.adsdk.core.image.ImageManager;
import com.tencent.singlegame.adsdk.floatview.FloatView;
import com.tencent.singlegame.adsdk.floatview.FloatViewHelper;
import com.tencent.singlegame.adsdk.logic.AdNetworkHandler;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * A game's Activity under Robolectric with the stand-in ad server running, and the SDK's
 * singletons fresh, as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected AdServerStub server;
    protected Activity activity;

    @Before
    public void setUpGame() throws Exception {
        server = AdServerStub.fromFile("stubs/example-ads.json");
        server.start();
        newProcess();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDownGame() {
        AdSDK.uninit();
        server.stop();
    }

    /** Clears what a new process would not have: the SDK's singletons. */
    protected static void newProcess() throws Exception {
        setStatic(AdNetworkHandler.class, "sIntance", null);
        setStatic(AdNetworkHandler.class, "bAfterLoginRequestHasSend", false);
        setStatic(AdSDKInner.class, "mInstance", null);
        setStatic(FloatViewHelper.class, "mFloatView", null);
        setStatic(ImageManager.class, "sInstance", null);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs the main looper until the condition holds, for 10 s at the most, moving Android's clock
     * with the real one so that delayed posts run.
     */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            step();
        }
    }

    /** Runs the main looper for ms of real time, for the SDK's timers and delayed posts. */
    protected static void runFor(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    private static void step() throws InterruptedException {
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        Thread.sleep(20);
    }

    protected AdNetworkHandler handler() {
        return AdNetworkHandler.getInstance(activity);
    }

    /** init as a game calls it, then waits for the before-login list and the icon's image. */
    protected void initGame() throws Exception {
        AdSDK.init(activity, "1.0.3", "plat-7", 1);
        waitFor("the before-login ad list and the icon", () -> handler().mGameItemList.size() == 3
                && ImageManager.from(activity).loadImage(handler().floatingImgUrl, "", null) != null);
    }

    protected FloatView floatView() {
        return FloatViewHelper.getFloatView();
    }
}
