package app.platform;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.internal.Intrinsics;

/**
 * 微信支付通道处理器. ChannelDispatcher (type 8) starts a payment; WXPayEntryActivity answers it
 * with WeChat's PayResp. At most one payment is pending; it is answered exactly once.
 */
public final class WechatPayManager {
    /** The manager of the living activity, for WXPayEntryActivity; null once it is disposed. */
    public static WechatPayManager current;

    public final Context context;
    public final ActivityStateFunction privacyConsent;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The Dart call awaiting the payment and the prepayId it was sent with. */
    public MethodChannel.Result pendingCallback;
    public String pendingOrderId;
    public boolean callbackReceived;
    /** Set by MainActivity when the user comes back to the app while a payment is pending. */
    public boolean waitingForResult;
    public IWXAPI wxApi;
    /** The appId wxApi was created for. */
    public String apiAppId;
    /** Answers the pending payment when WeChat has not answered within two minutes. */
    public final Runnable timeoutTask = () -> finishWithError("pay_timeout", "微信支付响应超时，请查询支付结果");
    /** Posted on return to the app: answers only if no response from WeChat has arrived by then. */
    public final Runnable returnedTask = () -> {
        if (waitingForResult && !callbackReceived && pendingCallback != null) {
            finishWithError("pay_returned", "已返回应用，正在确认支付结果");
        }
    };

    public WechatPayManager(Context context, ActivityStateFunction privacyConsent) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.privacyConsent = privacyConsent;
        current = this;
    }

    /** The parameter as trimmed text, or defaultValue when it is missing or blank. */
    public static String readParam(String key, String defaultValue, Map<String, ?> params) {
        Object value = params.get(key);
        String text = value == null ? "" : value.toString().trim();
        return text.isEmpty() ? defaultValue : text;
    }

    public final boolean isPrivacyAccepted() {
        return (Boolean) privacyConsent.invoke();
    }

    /**
     * The API for appId, created once per appId and registered with WeChat. Throws with a message
     * for the user when WeChat is missing or refuses the registration.
     */
    public final IWXAPI obtainApi(String appId) {
        IWXAPI api = wxApi;
        if (api == null || !appId.equals(apiAppId)) {
            if (api != null) {
                api.detach();
            }
            api = WXAPIFactory.createWXAPI(context, appId, true);
            wxApi = api;
            apiAppId = appId;
        }
        if (!api.isWXAppInstalled()) {
            throw new IllegalStateException("请先安装微信");
        }
        if (!api.registerApp(appId)) {
            throw new IllegalStateException("微信支付初始化失败，请重试");
        }
        return api;
    }

    /**
     * Answers the pending payment with the error, after clearing it and removing both timers, so a
     * later response or timer finds nothing to answer.
     */
    public final void finishWithError(String code, String message) {
        MethodChannel.Result callback = pendingCallback;
        pendingCallback = null;
        pendingOrderId = null;
        waitingForResult = false;
        mainHandler.removeCallbacks(timeoutTask);
        mainHandler.removeCallbacks(returnedTask);
        if (callback != null) {
            callback.error(code, message, null);
        }
    }

    /** Called when the activity is destroyed: the pending payment is dropped unanswered. */
    public final void dispose() {
        pendingCallback = null;
        pendingOrderId = null;
        waitingForResult = false;
        mainHandler.removeCallbacks(timeoutTask);
        mainHandler.removeCallbacks(returnedTask);
        if (wxApi != null) {
            wxApi.detach();
            wxApi = null;
        }
        if (current == this) {
            current = null;
        }
    }
}
