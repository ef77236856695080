/*
 * A Robolectric test that plays one session of ExampleGameActivity against AdServerStub. It waits
 * for the three-game ad list and logs the player in. It then closes the start ad, taps the
 * floating icon, picks the second game from the float dialog, and opens and closes the pause ad.
 * Last, it destroys the Activity and prints the statistics lines the server received. Every wait
 * goes through runUntil, which keeps Android's clock in step with real time. The view helpers look
 * up ids in the game's package through the game field, so they can run only after play has set it.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import adserver.AdServerStub;

import com.tencent.singlegame.adsdk.floatview.FloatViewHelper;
import com.tencent.singlegame.adsdk.logic.AdNetworkHandler;
import com.tencent.singlegame.adsdk.logic.GameItem;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part of the example: Robolectric plays the Android device and the player, against
 * the stand-in ad server with the ad list of stubs/example-ads.json. Run by `mvn -q -Pexample test`.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Set in play and read by view() to resolve resource names, so it must be set before any view
     * lookup.
     */
    private ExampleGameActivity game;

    @Test
    public void play() throws Exception {
        AdServerStub server = AdServerStub.fromFile("stubs/example-ads.json");
        server.start();
        // setup() takes the Activity through create, start and resume, so AdSDK.init and
        // setResumed both run here.
        ActivityController<ExampleGameActivity> controller = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        game = controller.get();
        final AdNetworkHandler ads = AdNetworkHandler.getInstance(game);
        // Three is the most games the float dialog shows, and the loop below prints all of them.
        runUntil(() -> ads.mGameItemList.size() == 3);
        System.out.println("ad list from the server: icon " + ads.floatingImgUrl + ", start ad " + ads.vStartImgUrl
                + ", pause ad " + ads.vStopImgUrl);
        for (GameItem item : ads.mGameItemList) {
            System.out.println("  game: " + item.mGameName + " - " + item.mTitle);
        }

        game.onPlayerLoggedIn("player-42");
        // The start dialog is built on the UI thread but shows itself only later, so the test
        // polls until the newest dialog is showing.
        runUntil(() -> latestDialogShowing());
        System.out.println("player sees the start ad, its image " + size(image(ShadowDialog.getLatestDialog(), "tencent_singlegame_adsdk_imgad_iv")));
        // icon() is null until the downloaded bitmap has been set, so the check needs the bitmap
        // and a visible float view together.
        runUntil(() -> icon() != null && icon().getWidth() > 0 && FloatViewHelper.getFloatView().getVisibility() == View.VISIBLE);
        FrameLayout.LayoutParams where = (FrameLayout.LayoutParams) FloatViewHelper.getFloatView().getLayoutParams();
        System.out.println("player sees the floating icon at (" + where.leftMargin + ", " + where.topMargin + "), its bitmap "
                + icon().getWidth() + "x" + icon().getHeight());
        // click() idles the main looper, so the dismiss has run before the icon is tapped.
        click(ShadowDialog.getLatestDialog(), "tencent_singlegame_adsdk_imgad_close");

        View iconView = FloatViewHelper.getFloatView().getChildAt(0);
        long t = System.currentTimeMillis();
        // A down and an up at the same point (5, 5), 50 ms apart, form a tap rather than a drag.
        iconView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        iconView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // The closed start dialog no longer counts as showing, so this wait ends only when a newer
        // dialog, the float dialog, is up.
        runUntil(() -> latestDialogShowing());
        Dialog floatDialog = ShadowDialog.getLatestDialog();
        System.out.print("player taps the icon and sees the float dialog's games:");
        for (int i = 1; i <= 3; i++) {
            // The ids are AdDialog's prefix plus game_name_1 to game_name_3.
            System.out.print(" " + ((TextView) view(floatDialog, "tencent_singlegame_adsdk_float_dialog_game_name_" + i)).getText());
        }
        System.out.println();
        click(floatDialog, "tencent_singlegame_adsdk_float_dialog_game_2");
        // Robolectric records the Intent the click started instead of launching it, and the data
        // string printed here comes from that Intent.
        System.out.println("player taps the second game, which opens " + shadowOf(game).getNextStartedActivity().getDataString());

        game.onGamePaused();
        runUntil(() -> latestDialogShowing());
        System.out.println("player pauses the game and sees the pause ad, its image " + size(image(ShadowDialog.getLatestDialog(), "tencent_singlegame_adsdk_imgad_iv")));
        click(ShadowDialog.getLatestDialog(), "tencent_singlegame_adsdk_imgad_close");

        // The server gets statistics in the background, so the test waits until a line with "2" in
        // field 7 (the scene) has arrived before it tears down.
        runUntil(() -> server.tlogs.stream().anyMatch(line -> line.split("\\|")[7].equals("2")));
        // Pausing and destroying the Activity calls setPaused and uninit while the stub server is
        // still up.
        controller.pause().stop().destroy();
        System.out.println("statistics lines the server received (scene|action|games):");
        for (String line : server.tlogs) {
            String[] f = line.split("\\|");
            // Fields 7, 8, 12 and 13 are printed, so a line with fewer than 14 fields throws
            // ArrayIndexOutOfBoundsException.
            System.out.println("  " + f[7] + "|" + f[8] + "|" + f[12] + f[13] + "   " + line);
        }
        server.stop();
    }

    private boolean latestDialogShowing() {
        // getLatestDialog is the most recently created dialog and is null before the first one.
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    private Bitmap icon() {
        ImageView view = (ImageView) view(FloatViewHelper.getFloatView(), "tencent_singlegame_adsdk_float_view_icon_imageView");
        // instanceof is false for a null drawable or any other drawable type, so the method gives
        // null until a bitmap has been set.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    private View view(Object parent, String name) {
        int id = game.getResources().getIdentifier(name, "id", game.getPackageName());
        // Dialog and View share no findViewById type, so parent is an Object, and anything that is
        // not a Dialog must be a View.
        return parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((View) parent).findViewById(id);
    }

    private ImageView image(Dialog dialog, String name) {
        return (ImageView) view(dialog, name);
    }

    private static String size(ImageView view) {
        // The cast throws unless the image has been loaded, so size() is only called after the
        // dialog is showing.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    private void click(Dialog dialog, String name) {
        view(dialog, name).performClick();
        // Runs the work the click posted to the main thread, such as dismissing the dialog, before
        // the caller goes on.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper, with Android's clock following the real one, until the condition holds. */
    private static void runUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is measured in real time, not in Android's clock.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the SDK did not get there in 15 s");
            }
            // Each round moves Android's clock 20 ms and runs the tasks now due, then sleeps 20 ms
            // so background downloads and requests can progress. A condition already true returns
            // at once without idling.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }
}
