package app.platform;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.opensdk.openapi.IWXAPI;

import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.internal.Intrinsics;

/**
 * 微信登录通道处理器. ChannelDispatcher (type 7) starts a login; WXEntryActivity answers it with
 * the response from WeChat. At most one login is pending; it is answered exactly once.
 */
public final class WechatLoginManager {
    /** The manager of the living activity, for WXEntryActivity; null once it is disposed. */
    public static WechatLoginManager current;

    public final Context context;
    public final ActivityStateFunction privacyConsent;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The Dart call awaiting the login, its request id and the state sent in SendAuth.Req. */
    public MethodChannel.Result pendingCallback;
    public String requestId;
    public String pendingSessionId;
    public IWXAPI api;
    /** Answers the pending login when WeChat has not answered within two minutes. */
    public final Runnable timeoutTask = () -> finishWithError("auth_timeout", "微信授权超时，请重试");

    public WechatLoginManager(Context context, ActivityStateFunction privacyConsent) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.privacyConsent = privacyConsent;
        current = this;
    }

    public final boolean isPrivacyAccepted() {
        return (Boolean) privacyConsent.invoke();
    }

    /**
     * Answers the pending login with the error, after clearing it and removing the timeout, so a
     * later response or timeout finds nothing to answer.
     */
    public final void finishWithError(String code, String message) {
        MethodChannel.Result callback = pendingCallback;
        pendingCallback = null;
        requestId = null;
        pendingSessionId = null;
        mainHandler.removeCallbacks(timeoutTask);
        if (callback != null) {
            callback.error(code, message, null);
        }
    }

    /** Called when the activity is destroyed: the pending login is dropped unanswered. */
    public final void dispose() {
        pendingCallback = null;
        requestId = null;
        pendingSessionId = null;
        mainHandler.removeCallbacks(timeoutTask);
        if (api != null) {
            api.detach();
            api = null;
        }
        if (current == this) {
            current = null;
        }
    }
}
