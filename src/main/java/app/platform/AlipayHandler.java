/*
 * Registers the handler for the "jqhzjsq/alipay" method channel and holds the state of the one
 * payment call in flight. PayTimeoutTask, PayReturnTask and PayUnknownTask share pendingCallback,
 * waitingForResult and the two timers. Each of them takes the callback, clears both flags and
 * removes both timers before answering, so only the first to run replies. requireActivity decides
 * whether a new request may start, and dispose cuts the handler off from the activity.
 */
package app.platform;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.renbera.jqhzjsq.MainActivity;

import app.bridge.ChannelDispatcher;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 支付宝支付平台通道处理器
 */
public final class AlipayHandler {
    public final MethodChannel channel;
    public final Handler mainHandler;
    public final ExecutorService executor;
    public final ActivityStateFunction privacyConsent;
    /**
     * The Flutter result still to be answered. A non-null value makes requireActivity report
     * pay_busy.
     */
    public MethodChannel.Result pendingCallback;
    /**
     * PayReturnTask and PayUnknownTask compare their own id with this field, so results of an
     * older request are dropped.
     */
    public long requestId;
    /**
     * The returned task (kind 1) only answers while this is true.
     */
    public boolean waitingForResult;
    public boolean destroyed;
    /**
     * Kind 0 answers pay_timeout; kind 1 answers pay_returned.
     */
    public final PayTimeoutTask timeoutTask = new PayTimeoutTask(this, 0);
    public final PayTimeoutTask returnedTask = new PayTimeoutTask(this, 1);
    public MainActivity activity;

    /**
     * Static, so it is shared by every instance; a handler created after the activity is recreated
     * still sees a payment running.
     */
    public static final AtomicBoolean inProgress = new AtomicBoolean(false);

    public AlipayHandler(MainActivity activity, BinaryMessenger messenger, ActivityStateFunction privacyConsent) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(messenger, "messenger");
        this.privacyConsent = privacyConsent;
        this.activity = activity;
        this.channel = new MethodChannel(messenger, "jqhzjsq/alipay");
        // Bound to the main looper, so the timers and result tasks posted here run on the main
        // thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Runs submitted work one task at a time on a single background thread.
        this.executor = Executors.newSingleThreadExecutor();

        channel.setMethodCallHandler(new ChannelDispatcher(3, this));
    }

    /**
     * Returns the activity, or reports an error on result and returns null; the caller must stop
     * on null. The checks run in a fixed order: availability first, then consent, then busy.
     */
    public final Activity requireActivity(MethodChannel.Result result) {
        final Activity activity = this.activity;
        if (destroyed || activity == null || activity.isFinishing() || activity.isDestroyed()) {
            result.error("activity_unavailable", "支付页面不可用，请重新进入会员中心", null);
            return null;
        }
        // The cast assumes the consent function returns a Boolean.
        if (!(Boolean) this.privacyConsent.invoke()) {
            result.error("privacy_required", "请先同意用户协议和隐私政策", null);
            return null;
        }
        // Busy covers both a callback pending on this instance and a payment marked by any
        // instance.
        if (pendingCallback != null || inProgress.get()) {
            result.error("pay_busy", "支付宝正在处理上一笔请求，请稍后再试", null);
            return null;
        }
        return activity;
    }

    /**
     * Called when the activity is destroyed. The pending call is dropped unanswered and both timers
     * are removed; a payment still running finishes on the executor, releases inProgress, and its
     * result is ignored because the handler is destroyed.
     */
    public final void dispose() {
        destroyed = true;
        activity = null;
        pendingCallback = null;
        waitingForResult = false;
        mainHandler.removeCallbacks(timeoutTask);
        mainHandler.removeCallbacks(returnedTask);
        // shutdown lets already submitted work finish but rejects new submissions.
        executor.shutdown();
    }
}
