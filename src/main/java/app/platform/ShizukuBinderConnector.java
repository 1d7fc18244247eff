/*
 * Asks the Shizuku manager for a binder by broadcasting REQUEST_BINDER to its receiver with a
 * ShizukuReceiverBinder in the extras. The manager calls that binder back, and it posts a
 * BinderCheckTask to this object's main-looper handler. attemptCount numbers the attempts so
 * callbacks from superseded attempts are dropped. lastAttemptTime throttles broadcasts to one per
 * second. cancelRequest invalidates the current attempt and clears Shizuku's binder.
 */
package app.platform;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import kotlin.Result;
import kotlin.Unit;
import rikka.shizuku.Shizuku;

public final class ShizukuBinderConnector {
    public final Context context;
    public final Handler handler;
    /**
     * While true, requestBinder does nothing and BinderCheckTask drops any binder it receives.
     */
    public boolean requesting;
    /**
     * Increased by each broadcast attempt and by each cancelRequest.
     */
    public int attemptCount;
    /**
     * elapsedRealtime in milliseconds at the last broadcast; 0 means none yet or reset by
     * cancelRequest.
     */
    public long lastAttemptTime;

    public ShizukuBinderConnector(Context context) {
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public final void requestBinder() {
        Object isRunning;
        final Context context = this.context;
        if (!this.requesting) {
            try {
                isRunning = Shizuku.pingBinder();
            } catch (Throwable e) {
                isRunning = AppUtils.failure(e);
            }
            // A binder that already answers a ping needs no request; a ping failure counts as not
            // running.
            if (!(Boolean) (isRunning instanceof Result.Failure ? Boolean.FALSE : isRunning)) {
                // With the last attempt at 10000 ms, a call at 10500 returns early, while a call
                // at 11000 proceeds; a stored 0 skips the throttle.
                long now = SystemClock.elapsedRealtime();
                long last = this.lastAttemptTime;
                // 1 秒内不重复请求
                if (last != 0L && now - last < 1000L) {
                    return;
                }
                Object result;
                try {
                    result = context.getPackageManager().getApplicationInfo(
                            "moe.shizuku.privileged.api",
                            0
                    );
                } catch (Throwable e) {
                    result = AppUtils.failure(e);
                }

                // If the package is not installed, the lookup failure gives null and the method
                // returns without changing the time or the count.
                ApplicationInfo appInfo = (ApplicationInfo) (result instanceof Result.Failure ? null : result);
                if (appInfo == null) {
                    return;
                }
                // The time and count change only after the package is found, and before the
                // broadcast is sent.
                this.lastAttemptTime = now;
                // Pre-increment, so the first attempt gets id 1.
                int attemptId = ++this.attemptCount;
                ShizukuReceiverBinder receiverBinder = new ShizukuReceiverBinder(appInfo, this, attemptId);
                Bundle extras = new Bundle();
                extras.putBinder("binder", receiverBinder);
                Intent intent = new Intent("rikka.shizuku.intent.action.REQUEST_BINDER");
                intent.setComponent(new ComponentName(
                        "moe.shizuku.privileged.api",
                        "moe.shizuku.manager.receiver.ShizukuReceiver"
                ));
                intent.putExtra("data", extras);

                Object sent;
                try {
                    context.sendBroadcast(intent);
                    sent = Unit.INSTANCE;
                } catch (Throwable t) {
                    sent = AppUtils.failure(t);
                }
                // A failed broadcast is only logged; the attempt still counts, so a retry within
                // one second is throttled.
                Throwable ex = sent instanceof Result.Failure ? ((Result.Failure) sent).exception : null;
                if (ex != null) {
                    Log.w("ShizukuBinderConnector", "\u65e0\u6cd5\u8bf7\u6c42 Shizuku Binder", ex);
                }
            }
        }
    }

    public final void cancelRequest() {
        // Bumping the count makes every BinderCheckTask from earlier attempts fail its id check.
        this.attemptCount += 1;
        // Reset so the next requestBinder is not throttled.
        this.lastAttemptTime = 0L;
        // Drops everything queued on this handler, including BinderCheckTasks not yet run.
        this.handler.removeCallbacksAndMessages(null);
        try {
            // Any exception is wrapped and discarded.
            Shizuku.onBinderReceived(null, this.context.getPackageName());
        } catch (Throwable e) {
            AppUtils.failure(e);
        }
    }
}
