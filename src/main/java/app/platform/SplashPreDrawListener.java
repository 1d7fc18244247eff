package app.platform;

import android.os.SystemClock;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.renbera.jqhzjsq.SplashActivity;

/**
 * Waits for the splash image's first draw, then posts the splash's task so the image stays at least
 * MIN_SHOW_MS on screen.
 */
public final class SplashPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public static final long MIN_SHOW_MS = 600L;
    public final ImageView view;
    public final SplashActivity activity;

    public SplashPreDrawListener(ImageView view, SplashActivity activity) {
        this.view = view;
        this.activity = activity;
    }

    @Override
    public final boolean onPreDraw() {
        // Runs once: later draws must not post the task again.
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        long shown = SystemClock.elapsedRealtime() - activity.startTime;
        activity.mainHandler.postDelayed(activity.pendingRunnable, Math.max(0L, MIN_SHOW_MS - shown));
        return true;
    }
}
