package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.platform.SplashPreDrawListener;

import com.renbera.jqhzjsq.MainActivity;
import com.renbera.jqhzjsq.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.Dart;

/**
 * The start (README): launches SplashActivity as the launcher would, follows it into MainActivity and,
 * playing the Dart side, asks `jqhzjsq/game_graphics` getStatus and prints the answer.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /** The splash as launched, and the activity it opened once its delay passed. */
    public static MainActivity launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashPreDrawListener.MIN_SHOW_MS));
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null || !splash.isFinishing()) throw new AssertionError("the splash did not open the next screen");
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    @Test
    public void start() {
        MainActivity main = launch();
        Dart.Reply status = Dart.call(main, "jqhzjsq/game_graphics", "getStatus");
        System.out.println("jqhzjsq/game_graphics getStatus -> " + status.value);
    }
}
