package app.platform;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.renbera.jqhzjsq.MainActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 支付宝支付平台通道处理器
 */
public final class AlipayHandler {
    public final m2.o_2 channel;
    public final Handler mainHandler;
    public final ExecutorService executor;
    public final ActivityStateFunction config;
    public l2.k_2 pendingCallback;
    public long requestId;
    public boolean waitingForResult;
    public boolean destroyed;
    /**
     * Each timer is a single fixed instance so that removeCallbacks can cancel it by identity.
     */
    public final PayTimeoutTask timeoutTask = new PayTimeoutTask(this, 0);
    public final PayTimeoutTask unknownTask = new PayTimeoutTask(this, 1);
    public MainActivity activity;

    /**
     * Being static, this busy flag is shared by all handler instances.
     */
    public static final AtomicBoolean inProgress = new AtomicBoolean(false);

    public AlipayHandler(MainActivity activity, d2.l_2 messenger, ActivityStateFunction config) {
        G2.i.e(activity, "activity");
        G2.i.e(messenger, "messenger");
        this.config = config;
        this.activity = activity;
        this.channel = new m2.o_2(messenger, "jqhzjsq/alipay");
        this.mainHandler = new Handler(Looper.getMainLooper());
        // A single-thread executor runs queued work one task at a time, in submission order.
        this.executor = Executors.newSingleThreadExecutor();

        channel.b(new C0.b_2(3, this));
    }

    /**
     * On failure this reports the error on result and returns null, so callers must stop on null.
     * Checks run in order: activity, consent, then busy.
     */
    public final Activity checkActivity(l2.k_2 result) {
        final Activity activity = this.activity;
        if (destroyed || activity == null || activity.isFinishing() || activity.isDestroyed()) {
            result.a("activity_unavailable", "支付页面不可用，请重新进入会员中心", null);
            return null;
        }
        // The cast assumes config.a() returns a Boolean.
        if (!(Boolean) this.config.a()) {
            result.a("privacy_required", "请先同意用户协议和隐私政策", null);
            return null;
        }
        if (pendingCallback != null || inProgress.get()) {
            result.a("pay_busy", "支付宝正在处理上一笔请求，请稍后再试", null);
            return null;
        }
        return activity;
    }

}
