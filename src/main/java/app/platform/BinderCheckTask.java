/*
 * Runs on the connector's main-thread handler after ShizukuReceiverBinder receives a binder. It
 * passes that binder to Shizuku only if several checks hold: no request is flagged, the attempt is
 * still current, the Shizuku manager package's uid matches the one captured at request time, and
 * the binder is non-null and answers a ping. Each step wraps exceptions with AppUtils.failure, and
 * a Result.Failure counts as false.
 */
package app.platform;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.IBinder;
import android.util.Log;

import kotlin.Result;
import kotlin.Unit;
import rikka.shizuku.Shizuku;

public final class BinderCheckTask implements Runnable {
    public final ShizukuBinderConnector connector;
    public final int attemptId;
    public final IBinder binder;
    public final ApplicationInfo applicationInfo;

    public BinderCheckTask(ShizukuBinderConnector connector, int attemptId, ShizukuReceiverBinder receiverBinder, IBinder binder, ApplicationInfo applicationInfo) {
        this.connector = connector;
        this.attemptId = attemptId;
        this.binder = binder;
        this.applicationInfo = applicationInfo;
    }

    @Override
    public final void run() {
        final ApplicationInfo applicationInfo = this.applicationInfo;
        ShizukuBinderConnector connector = this.connector;
        boolean requesting = connector.requesting;
        Context context = connector.context;
        // cancelRequest and each new broadcast increment attemptCount. A binder for attempt 2 is
        // therefore ignored once the count has reached 3.
        if (!requesting && connector.attemptCount == this.attemptId) {
            Object sameUid;
            try {
                // Looks up the package's uid again now and compares it with the uid captured when
                // the request was made.
                sameUid = context.getPackageManager().getApplicationInfo("moe.shizuku.privileged.api", 0).uid == applicationInfo.uid;
            } catch (Throwable e) {
                sameUid = AppUtils.failure(e);
            }
            // A lookup failure, such as the package no longer being installed, counts as a
            // mismatch.
            if ((Boolean) (sameUid instanceof Result.Failure ? Boolean.FALSE : sameUid)) {
                IBinder binder = this.binder;
                if (binder != null) {
                    Object alive;
                    try {
                        // pingBinder reports false when the remote process has died.
                        alive = binder.pingBinder();
                    } catch (Throwable e) {
                        alive = AppUtils.failure(e);
                    }
                    if ((Boolean) (alive instanceof Result.Failure ? Boolean.FALSE : alive)) {
                        Object outcome;
                        try {
                            Shizuku.onBinderReceived(binder, context.getPackageName());
                            outcome = Unit.INSTANCE;
                        } catch (Throwable e) {
                            outcome = AppUtils.failure(e);
                        }
                        // Only a failure of onBinderReceived is logged; the earlier checks fail
                        // silently.
                        Throwable ex = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
                        if (ex != null) {
                            Log.w("ShizukuBinderConnector", "\u8fde\u63a5 Shizuku Binder \u5931\u8d25", ex);
                        }
                    }
                }
            }
        }
    }
}
