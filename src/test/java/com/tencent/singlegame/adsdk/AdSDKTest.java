/*
 * Drives AdSDK as a game would and checks what reaches the screen, the listeners and the test
 * server. Each test first brings the SDK up, usually through initGame, and then waits with waitFor
 * or runFor while the main looper runs. The server records each ad list request's parameters, each
 * image request and each statistics line. Views are found by their resource names inside the
 * activity or a dialog. The two ads are judged by listener counts, and the floating icon by its
 * visibility, layout params and bitmap size.
 */
package com.tencent.singlegame.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.singlegame.adsdk.core.image.ImageManager;
import com.tencent.singlegame.adsdk.utils.AppCacheUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * One test for each job of AdSDK, called as a game calls it.
 */
public class AdSDKTest extends SdkTestBase {

    /** Counts what the start and pause ad listeners are told. */
    static class Ads implements StartADListener, PauseADListener {
        /**
         * Each callback adds one to its own counter, so a test can tell that an ad was shown or
         * closed exactly once.
         */
        int startShown, startClosed, pauseShown, pauseClosed;
        public void onStartADShow() { startShown++; }
        public void onStartADClose() { startClosed++; }
        public void onPauseADShow() { pauseShown++; }
        public void onPauseADClose() { pauseClosed++; }
    }

    /**
     * JUnit builds a new test object for each test method, so every test starts with all four
     * counts at zero.
     */
    private final Ads ads = new Ads();

    /**
     * A dialog's views live in the dialog's own window, not in the activity's view tree, so the
     * search starts at the dialog's decor view.
     */
    private View view(Dialog dialog, String name) {
        return view(dialog.getWindow().getDecorView(), name);
    }

    /**
     * Returns null until the icon holds a BitmapDrawable, so a waitFor condition can poll it
     * before the image has loaded without a failed cast.
     */
    private Bitmap iconBitmap() {
        ImageView icon = (ImageView) view(floatView(), "tencent_singlegame_adsdk_float_view_icon_imageView");
        return icon.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) icon.getDrawable()).getBitmap() : null;
    }

    /**
     * Looks an id up by name the same way the SDK's ResourceUtils does, since the SDK's ids are
     * merged into the host app's package.
     */
    private View view(View parent, String name) {
        return parent.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    /**
     * Truncates to whole pixels; at a density of 1.5, dp(65) gives 97.
     */
    private int dp(int dp) {
        return (int) (dp * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Returns only when the icon is visible and its bitmap has the full 65 dp width, so later
     * steps start from the unfolded icon rather than the 34 dp folded one.
     */
    private void showIcon() throws Exception {
        AdSDK.showFloatingAdView();
        waitFor("the icon", () -> floatView() != null && floatView().getVisibility() == View.VISIBLE
                && iconBitmap() != null && iconBitmap().getWidth() == dp(65));
    }

    /**
     * Statistics lines are sent asynchronously, so this polls until one with the given scene and
     * action has reached the server.
     */
    private String tlog(String scene, String action) throws Exception {
        waitFor("a statistics line " + scene + "/" + action, () -> findTlog(scene, action) != null);
        return findTlog(scene, action);
    }

    /**
     * The pipe is escaped because split takes a regular expression; field 7 holds the scene and
     * field 8 the action, and the first matching line wins.
     */
    private String findTlog(String scene, String action) {
        for (String line : server.tlogs) {
            String[] f = line.split("\\|");
            if (f[7].equals(scene) && f[8].equals(action)) {
                return line;
            }
        }
        return null;
    }

    /** A player's tap: the icon comes back at the touch, and the click follows. */
    private void tap(View view) {
        // Down and up come at the same point 50 ms apart, so the icon treats them as a tap rather
        // than a drag. Idling the main looper then runs the posted work, so a dialog the tap opens
        // is already showing when the caller looks.
        long t = System.currentTimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(activity.getMainLooper()).idle();
    }

    private void listenToAds() {
        AdSDK.setStartADListener(ads);
        AdSDK.setPauseADListener(ads);
    }

    @Test
    public void initFetchesTheBeforeLoginListAndPreloadsTheIcon() throws Exception {
        // The test waits for the preload before initGame, so the image request it later counts
        // comes from init alone.
        AdSDK.init(activity, "1.0.3", "plat-7", 1);
        waitFor("the icon preloaded", () -> server.imageRequests.contains("http://ads-api.example/img/floating.png"));
        initGame();
        // Before login, the list is requested with adType 0, and the platform passed to init is
        // sent along with it.
        assertEquals("0", server.adListRequests.get(0).get("adType"));
        assertEquals("plat-7", server.adListRequests.get(0).get("platform"));
        assertEquals("http://ads-api.example/img/screen_v.png", handler().vScreenImgUrl);
        assertEquals(3, handler().mGameItemList.size());
        assertEquals("Sky Racer", handler().mGameItemList.get(1).mGameName);
        // A non-null result means the preloaded image is already in ImageManager's cache; the
        // frequency check then shows that it was downloaded only once.
        assertNotNull(ImageManager.from(activity).loadImage(handler().floatingImgUrl, "T", null));
        assertEquals(1, java.util.Collections.frequency(server.imageRequests, handler().floatingImgUrl));
    }

    @Test
    public void setLoginDataSendsTheAfterLoginRequestAndShowsTheWantedIcon() throws Exception {
        initGame();
        showIcon();
        // The icon is hidden first so that the test can show it coming back after the after-login
        // list arrives.
        AdSDK.hideFloatingAdViewTemporary();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(View.GONE, floatView().getVisibility());
        AdSDK.setLoginData("qq", "app-9", "open-3", 2);
        waitFor("the after-login request", () -> server.adListRequests.size() == 2);
        Map<String, String> request = server.adListRequests.get(1);
        // After login, the request uses adType 1 and carries the login values passed to
        // setLoginData, with loginStatus sent as text.
        assertEquals("1", request.get("adType"));
        assertEquals("qq", request.get("appidType"));
        assertEquals("app-9", request.get("appid"));
        assertEquals("open-3", request.get("openid"));
        assertEquals("2", request.get("loginStatus"));
        waitFor("the icon shown again", () -> floatView().getVisibility() == View.VISIBLE);
    }

    @Test
    public void floatingIconShowsHidesAndFollowsPauseAndResume() throws Exception {
        initGame();
        showIcon();
        assertSame(activity.findViewById(android.R.id.content), floatView().getParent());
        Bitmap icon = iconBitmap();
        // The icon's corner pixel is fully transparent and the pixel 32 dp in from both edges is
        // opaque.
        assertEquals(0, Color.alpha(icon.getPixel(0, 0)));
        assertEquals(255, Color.alpha(icon.getPixel(dp(32), dp(32))));

        // A pause hides the icon and a resume brings it back; a temporary hide is undone by a
        // resume as well.
        AdSDK.setPaused();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(View.GONE, floatView().getVisibility());
        AdSDK.setResumed();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(View.VISIBLE, floatView().getVisibility());

        AdSDK.hideFloatingAdViewTemporary();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(View.GONE, floatView().getVisibility());
        AdSDK.setResumed();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(View.VISIBLE, floatView().getVisibility());

        // The icon needs focus to get the key event; back is consumed, returning true, and hides
        // the icon.
        assertTrue(floatView().requestFocus());
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(View.GONE, floatView().getVisibility());

        // Unlike the temporary hide, hideFloatingAdView stays in force through setResumed, even
        // right after a show; 300 ms are run so that any posted re-show would have happened.
        AdSDK.showFloatingAdView();
        AdSDK.hideFloatingAdView();
        AdSDK.setResumed();
        runFor(300);
        assertEquals(View.GONE, floatView().getVisibility());
    }

    @Test
    public void draggedIconSnapsToTheNearerEdgeAndFoldsLater() throws Exception {
        initGame();
        showIcon();
        View root = floatView().getChildAt(0);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        long t = System.currentTimeMillis();
        // The finger goes down 10 px inside the icon; that offset is kept for the whole drag.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Action, point on the screen, point inside the icon. The icon follows the finger, so after
        // the first move the point inside it is close to the first one again.
        float[][] moves = {{MotionEvent.ACTION_MOVE, width * 0.7f, 200, 30}, {MotionEvent.ACTION_MOVE, width * 0.7f + 2, 202, 12},
                {MotionEvent.ACTION_UP, width * 0.7f + 2, 202, 12}};
        // Each event's screen point is its raw position, and setLocation moves only the point
        // inside the icon.
        for (float[] m : moves) {
            MotionEvent event = MotionEvent.obtain(t, t + 50, (int) m[0], m[1], m[2], 0);
            event.setLocation(m[3], m[3]);
            root.dispatchTouchEvent(event);
        }
        shadowOf(activity.getMainLooper()).idle();
        // The drag travels far, so its release must not count as a click; no dialog was ever
        // created.
        assertNull("a drag opens no dialog", ShadowDialog.getLatestDialog());
        android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) floatView().getLayoutParams();
        // The release is at 70% of the screen width, nearer the right edge, so the icon snaps
        // flush to it: its left margin is the screen width minus its own width.
        assertEquals(width - root.getWidth(), params.leftMargin);
        // The top margin is the last screen y, 202, less the 10 px grab offset from the first
        // touch, giving 192.
        assertEquals(192, params.topMargin);
        assertEquals(dp(65), iconBitmap().getWidth());
        // Right after the snap, the icon is still full size; it folds only after a wait, to an
        // image 34 dp wide and 58 dp high.
        waitFor("the icon folded", () -> iconBitmap().getWidth() == dp(34));
        assertEquals(dp(58), iconBitmap().getHeight());
        assertEquals(0xE6, Color.red(iconBitmap().getPixel(dp(33), dp(29))));
        // The view's layout width shrinks with the folded image, so the icon takes no more room
        // than it shows.
        assertEquals(dp(34), floatView().getLayoutParams().width);
    }

    @Test
    public void floatDialogListsTheGamesDownloadsOneAndFoldsTheIconOnClose() throws Exception {
        initGame();
        showIcon();
        View root = floatView().getChildAt(0);
        tap(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The three names appear in the order of the ad list's games, the same order that
        // initFetchesTheBeforeLoginListAndPreloadsTheIcon checks.
        assertEquals("Harbor Puzzle", ((TextView) view(dialog, "tencent_singlegame_adsdk_float_dialog_game_name_1")).getText().toString());
        assertEquals("Sky Racer", ((TextView) view(dialog, "tencent_singlegame_adsdk_float_dialog_game_name_2")).getText().toString());
        assertEquals("Garden Keeper", ((TextView) view(dialog, "tencent_singlegame_adsdk_float_dialog_game_name_3")).getText().toString());
        waitFor("the games' images", () -> ((ImageView) view(dialog, "tencent_singlegame_adsdk_float_dialog_game_img_3")).getDrawable() instanceof BitmapDrawable);
        // A width above zero shows that the name's view was laid out beside its image rather than
        // squeezed to nothing.
        assertTrue("a game's name has room beside its image", view(dialog, "tencent_singlegame_adsdk_float_dialog_game_name_1").getWidth() > 0);

        // Clicking the second game runs BaseDialog.clickDownloadItem: the dialog closes, a view
        // intent opens the game's download URL, and the download time is stored under the game's
        // name.
        view(dialog, "tencent_singlegame_adsdk_float_dialog_game_2").performClick();
        assertFalse(dialog.isShowing());
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://ads-api.example/download/skyracer.apk", download.getDataString());
        assertTrue(AppCacheUtils.get(activity).getLong("Sky Racer", 0) > 0);
        // The click line (scene 3, action 2) and the download line (action 5) both carry the
        // game's app id in field 12; the download line also carries the package in field 13, each
        // value followed by a semicolon.
        assertEquals("1003;", tlog("3", "2").split("\\|")[12]);
        String[] downloadLine = tlog("3", "5").split("\\|");
        assertEquals("1003;", downloadLine[12]);
        assertEquals("com.example.skyracer;", downloadLine[13]);

        // 1500 ms after the dialog closes, the icon has folded again; tapping the folded icon
        // opens the dialog again and unfolds the icon to 65 dp.
        runFor(1500);
        assertEquals("folded soon after the dialog closed", dp(34), iconBitmap().getWidth());
        tap(root);
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        assertEquals(dp(65), iconBitmap().getWidth());
        // Closing with the close button folds the icon just as a download click does.
        view(again, "tencent_singlegame_adsdk_float_dialog_close").performClick();
        assertFalse(again.isShowing());
        runFor(1500);
        assertEquals("folded soon after the dialog closed", dp(34), iconBitmap().getWidth());
    }

    @Test
    public void startAdShowsClosesDownloadsAndKeepsItsRules() throws Exception {
        listenToAds();
        initGame();
        AdSDK.showStartAdView();
        waitFor("the start ad", () -> ads.startShown == 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ImageView image = (ImageView) view(dialog, "tencent_singlegame_adsdk_imgad_iv");
        // 120 px is the width of the image the test server serves, so the dialog shows the
        // downloaded bitmap itself.
        assertEquals(120, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        int closed = ads.startClosed;
        view(dialog, "tencent_singlegame_adsdk_imgad_close").performClick();
        assertFalse(dialog.isShowing());
        assertEquals(closed + 1, ads.startClosed);

        // A display frequency of 10 blocks a second start ad this soon after the first; 200 ms are
        // run so that a late show would have been counted.
        handler().actionDisplayFrequency = 10;
        AdSDK.showStartAdView();
        runFor(200);
        assertEquals("shown again within its interval", 1, ads.startShown);

        // With no interval left and actionNoLongerShow at -1, the ad may show again; clicking its
        // image downloads its game, and from then on the start ad stays away.
        handler().actionDisplayFrequency = 0;
        handler().actionNoLongerShow = -1;
        AdSDK.showStartAdView();
        waitFor("the start ad again", () -> ads.startShown == 2);
        view(ShadowDialog.getLatestDialog(), "tencent_singlegame_adsdk_imgad_iv").performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("http://ads-api.example/download/startlegends.apk", shadowOf(activity).getNextStartedActivity().getDataString());
        AdSDK.showStartAdView();
        runFor(200);
        assertEquals("shown after its game was downloaded", 2, ads.startShown);
    }

    @Test
    public void pauseAdShowsClosesDownloadsAndKeepsItsRules() throws Exception {
        listenToAds();
        initGame();
        AdSDK.showPauseAdView();
        waitFor("the pause ad", () -> ads.pauseShown == 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        view(dialog, "tencent_singlegame_adsdk_imgad_close").performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, ads.pauseClosed);

        // The pause ad keeps the same rules as the start ad, through its own stopDisplayFrequency
        // and stopNoLongerShow values and its own statistics scene, 2.
        handler().stopDisplayFrequency = 10;
        AdSDK.showPauseAdView();
        runFor(200);
        assertEquals("shown again within its interval", 1, ads.pauseShown);

        handler().stopDisplayFrequency = 0;
        handler().stopNoLongerShow = -1;
        AdSDK.showPauseAdView();
        waitFor("the pause ad again", () -> ads.pauseShown == 2);
        view(ShadowDialog.getLatestDialog(), "tencent_singlegame_adsdk_imgad_iv").performClick();
        assertEquals("http://ads-api.example/download/pausequest.apk", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("1006;", tlog("2", "2").split("\\|")[12]);
        AdSDK.showPauseAdView();
        runFor(200);
        assertEquals("shown after its game was downloaded", 2, ads.pauseShown);
    }

    @Test
    public void inGameModeKeepsBothAdsAway() throws Exception {
        listenToAds();
        initGame();
        // In game mode, the ads' images are still fetched, yet neither ad is shown; once the mode
        // is turned off, a single looper idle is enough to show the start ad, because its image is
        // already at hand.
        AdSDK.setInGameMode(true);
        AdSDK.showStartAdView();
        AdSDK.showPauseAdView();
        waitFor("the ads' images", () -> server.imageRequests.contains("http://ads-api.example/img/start_v.png")
                && server.imageRequests.contains("http://ads-api.example/img/pause_v.png"));
        runFor(300);
        assertEquals(0, ads.startShown + ads.pauseShown);
        AdSDK.setInGameMode(false);
        AdSDK.showStartAdView();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(1, ads.startShown);
    }

    @Test
    public void networkChangeResendsTheAfterLoginRequest() throws Exception {
        initGame();
        // A connectivity broadcast alone makes the SDK repeat the after-login request, adType 1,
        // with no new call from the game.
        activity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        waitFor("the after-login request", () -> server.adListRequests.size() == 2);
        assertEquals("1", server.adListRequests.get(1).get("adType"));
    }

    @Test
    public void freshStartWithTheServerDownRestoresTheCachedList() throws Exception {
        initGame();
        // uninit and newProcess clear everything held in memory, and the server is stopped, so the
        // three games can only come from the reply saved during the first initGame.
        AdSDK.uninit();
        newProcess();
        server.stop();
        AdSDK.init(activity, "1.0.3", "plat-7", 1);
        waitFor("the cached list", () -> handler().mGameItemList.size() == 3);
        assertEquals("http://ads-api.example/img/floating.png", handler().floatingImgUrl);
        assertEquals("Garden Keeper", handler().mGameItemList.get(2).mGameName);
    }

    @Test
    public void uninitThenInitWorksAgain() throws Exception {
        initGame();
        showIcon();
        View content = activity.findViewById(android.R.id.content);
        // A statistics line is queued just before uninit; after 1500 ms it has still not reached
        // the server, because uninit drops it.
        handler().sendTLogStat(2, 1, new ArrayList<Integer>(Arrays.asList(0)));
        AdSDK.uninit();
        runFor(1500);
        assertNull("a statistics line still waiting at uninit is dropped", findTlog("2", "1"));
        assertEquals(null, floatView());
        // The float view is gone from the SDK and from the content view alike, where it was found
        // by its tag; a second init sends a fresh before-login request and puts the icon back into
        // the same content view.
        assertEquals(null, content.findViewWithTag("SdkFloatView"));
        AdSDK.init(activity, "1.0.3", "plat-7", 1);
        waitFor("a new before-login request", () -> server.adListRequests.size() == 2);
        showIcon();
        assertSame(content, floatView().getParent());
    }

    @Test
    public void unityGameIconGoesIntoTheWindowManager() throws Exception {
        // The extra true argument makes the icon's view sit in its own window, added through the
        // window manager with window layout params, instead of being a child of another view.
        AdSDKInner.getInstance().init(activity, "1.0.3", "plat-7", 1, true);
        waitFor("the before-login ad list", () -> handler().isAdDataReady());
        showIcon();
        assertTrue(floatView().getLayoutParams() instanceof WindowManager.LayoutParams);
        assertTrue(floatView().isAttachedToWindow());
        assertFalse(floatView().getParent() instanceof View);
    }

    @Test
    public void privateShowStartAdViewShowsTheStartAd() throws Exception {
        listenToAds();
        initGame();
        // The two-string showStartAdView is private, so it is reached by reflection; it sends an
        // after-login request with the given appid and loginStatus 1, then shows the start ad.
        Method show = AdSDK.class.getDeclaredMethod("showStartAdView", String.class, String.class);
        show.setAccessible(true);
        show.invoke(null, "wx", "app-5");
        waitFor("the start ad", () -> ads.startShown == 1);
        assertEquals("app-5", server.adListRequests.get(1).get("appid"));
        assertEquals("1", server.adListRequests.get(1).get("loginStatus"));
    }

    @Test
    public void statisticsLinesCarrySceneActionGamesAndNetworkCodes() throws Exception {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM and network values set here produce the two final fields of the line: operator 2
        // for this SIM code and network 4 for LTE, the same mapping that CoreRulesTest checks.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimOperator("46001");
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        initGame();
        AdSDK.setLoginData("qq", "app-9", "open-3", 2);
        showIcon();
        // Scene 3, action 1 is logged when the icon is shown. Its fields hold the event name, the
        // version from init, the login type, the openid and the appid, then the game ids and
        // names, each followed by a semicolon.
        String[] line = tlog("3", "1").split("\\|");
        assertEquals("GameSdkBgClickDown", line[0]);
        assertEquals("1.0.3", line[2]);
        assertEquals("qq", line[4]);
        assertEquals("open-3", line[6]);
        assertEquals("app-9", line[10]);
        assertEquals("1001;", line[12]);
        assertEquals("Float Arena;", line[13]);
        assertEquals("2", line[line.length - 2]);
        assertEquals("4", line[line.length - 1]);
    }
}
