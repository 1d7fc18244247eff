/*
 * Registers the handler for the "jqhzjsq/customer_service" method channel through
 * ChannelDispatcher with id 4. It keeps the activity and the consent function for that
 * dispatcher's use.
 */
package app.platform;

import com.renbera.jqhzjsq.MainActivity;

import app.bridge.ChannelDispatcher;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.internal.Intrinsics;

/**
 * 客服平台通道处理器
 */
public final class CustomerServiceChannel {
    public final MethodChannel channel;
    public final ActivityStateFunction privacyConsent;
    public MethodChannel.Result pendingResult;
    public final MainActivity activity;

    public CustomerServiceChannel(MainActivity activity, BinaryMessenger messenger, ActivityStateFunction privacyConsent) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(messenger, "messenger");
        this.activity = activity;
        this.privacyConsent = privacyConsent;
        this.channel = new MethodChannel(messenger, "jqhzjsq/customer_service");
        // Registration happens in the constructor, so calls can arrive as soon as construction
        // ends.
        channel.setMethodCallHandler(new ChannelDispatcher(4, this));
    }

    /** The privacy consent, read through the activity's consent function. */
    public boolean isPrivacyAccepted() {
        // The cast needs a consent-reading kind; a back-press kind returns Unit and would throw
        // ClassCastException.
        return (Boolean) privacyConsent.invoke();
    }
}
