/*
 * Shows a full-screen splash image, records when the screen started, and hands further work to a
 * pre-draw listener on the image. The delayed task that the main-thread handler may hold is
 * removed when the activity is destroyed.
 */
package com.renbera.jqhzjsq;

import tasks.DelayedTask;

import app.platform.SplashPreDrawListener;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

public final class SplashActivity extends Activity {
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	public final DelayedTask pendingRunnable = new DelayedTask(7, this);
	public long startTime;

	@Override
	public final void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// elapsedRealtime is monotonic, so elapsed-time checks against it are unaffected by
		// changes to the wall clock.
		startTime = SystemClock.elapsedRealtime();
		ImageView imageView = new ImageView(this);
		imageView.setImageResource(2131165339);
		// FIT_XY stretches the image to fill the whole view and ignores its aspect ratio.
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		setContentView(imageView);
		imageView.getViewTreeObserver().addOnPreDrawListener(new SplashPreDrawListener(imageView, this));
	}

	@Override
	public final void onDestroy() {
		// Removing the task stops it from running after the activity is gone.
		mainHandler.removeCallbacks(pendingRunnable);
		super.onDestroy();
	}
}
