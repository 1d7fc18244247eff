package tasks;

import android.content.Intent;

import com.renbera.jqhzjsq.MainActivity;
import com.renbera.jqhzjsq.SplashActivity;

/**
 * A task posted with a delay; kind 7 is the splash screen's: once its time is up it opens the main
 * screen and closes the splash.
 */
public final class DelayedTask implements Runnable {
    public final int kind;
    public final Object target;

    public DelayedTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        SplashActivity splash = (SplashActivity) target;
        // A splash that is already closing opens nothing.
        if (splash.isFinishing() || splash.isDestroyed()) {
            return;
        }
        splash.startActivity(new Intent(splash, MainActivity.class));
        splash.finish();
    }
}
