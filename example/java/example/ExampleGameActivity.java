/*
 * An Android Activity that acts as a game using AdSDK. It initialises the SDK and registers itself
 * as the listener for the start and pause ads in onCreate. It asks for the floating icon and the
 * start ad once the player logs in, and for the pause ad when the game pauses. It passes its own
 * resume, pause and destroy events on to the SDK.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.tencent.singlegame.adsdk.AdSDK;
import com.tencent.singlegame.adsdk.PauseADListener;
import com.tencent.singlegame.adsdk.StartADListener;

/**
 * The game's part: a game's Activity that calls AdSDK as a game does.
 */
public class ExampleGameActivity extends Activity implements StartADListener, PauseADListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView game = new TextView(this);
        game.setText("Example game");
        setContentView(game);
        // version, plat id, orientation
        AdSDK.init(this, "1.0.0", "example-plat", 1);
        // The Activity receives the show and close callbacks itself, and each one only prints a
        // line.
        AdSDK.setStartADListener(this);
        AdSDK.setPauseADListener(this);
    }

    /** The player has logged in. */
    public void onPlayerLoggedIn(String openId) {
        // Login data goes to the SDK first, then the floating icon and the start ad are asked for;
        // ExampleHost waits for the start dialog to appear after this call.
        AdSDK.setLoginData("qq", "example-app", openId, 1);
        AdSDK.showFloatingAdView();
        AdSDK.showStartAdView();
    }

    /** The player opened the game's pause menu. */
    public void onGamePaused() {
        AdSDK.showPauseAdView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdSDK.setResumed();
    }

    @Override
    protected void onPause() {
        // The SDK is told before the framework's pause and destroy run, while the Activity is
        // still fully alive.
        AdSDK.setPaused();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        AdSDK.uninit();
        super.onDestroy();
    }

    @Override
    public void onStartADShow() {
        System.out.println("game: the start ad is shown");
    }

    @Override
    public void onStartADClose() {
        System.out.println("game: the start ad is closed");
    }

    @Override
    public void onPauseADShow() {
        System.out.println("game: the pause ad is shown");
    }

    @Override
    public void onPauseADClose() {
        System.out.println("game: the pause ad is closed");
    }
}
