/*
 * Tests the WeChat login and pay channels called from the Dart side, and the two entry activities
 * that answer them. deliver fakes a response the way the WeChat app sends it: it serialises the
 * SDK response into a bundle, lets the SDK's message channel build the launch intent, adds the
 * token extra, and creates the entry activity. pendingLogin and pendingPay set the managers'
 * pending fields by hand, because without WeChat installed a real launch never reaches that state.
 * The tests check which responses the entries match against those fields and how often each Dart
 * reply is answered.
 */
package com.renbera.jqhzjsq.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import app.platform.WechatLoginManager;
import app.platform.WechatPayManager;

import com.renbera.jqhzjsq.MainActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import testsupport.Dart;

@RunWith(RobolectricTestRunner.class)
public class WechatEntryTest {
    private static final String LOGIN = "jqhzjsq/wechat_login";
    private static final String PAY = "jqhzjsq/wechat_pay";

    /** The response as the WeChat app sends it: the SDK's message channel plus WeChat's token. */
    private static Activity deliver(Class<? extends Activity> entry, BaseResp resp) {
        Application app = RuntimeEnvironment.getApplication();
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entry.getName();
        args.content = "weixin://sendresp?appid=wx5a2b3c4d";
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        // send must succeed so that the next started activity Robolectric recorded is the intent
        // the SDK built.
        assertTrue(MMessageActV2.send(app, args));
        Intent intent = shadowOf(app).getNextStartedActivity();
        intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        // Only create runs, so the entry must handle the response inside onCreate.
        return Robolectric.buildActivity(entry, intent).create().get();
    }

    private static Activity auth(int errCode, String state, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.state = state;
        resp.code = code;
        return deliver(WXEntryActivity.class, resp);
    }

    private static Activity paid(int errCode, String prepayId) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.prepayId = prepayId;
        return deliver(WXPayEntryActivity.class, resp);
    }

    /** What the login branch holds once WeChat has been launched (never the case without WeChat). */
    private static Dart.Reply pendingLogin(WechatLoginManager manager) {
        Dart.Reply reply = new Dart.Reply();
        manager.pendingCallback = reply;
        // These values must match what the tests send: cancel with "r1" and auth state "s1".
        manager.requestId = "r1";
        manager.pendingSessionId = "s1";
        return reply;
    }

    private static Dart.Reply pendingPay(WechatPayManager manager) {
        Dart.Reply reply = new Dart.Reply();
        manager.pendingCallback = reply;
        manager.pendingOrderId = "wx2001";
        return reply;
    }

    @Test
    public void loginWithoutWechatOrWithBadConfig() {
        MainActivity activity = Dart.launch().get();
        // Before consent, login is refused with privacy_required.
        assertEquals("privacy_required", Dart.call(activity, LOGIN, "login", "appId", "wx5a2b3c4d", "requestId", "r1").code);
        Dart.consent(activity, true);
        Dart.Reply login = Dart.call(activity, LOGIN, "login", "appId", "wx5a2b3c4d", "requestId", "r1");
        assertEquals("wechat_not_installed", login.code);
        // A count of 1 means the reply was answered exactly once.
        assertEquals(1, login.count);
        WechatLoginManager manager = activity.getWechatLoginManager();
        // The manager is published as the static current instance, which the entry activities use.
        assertSame(manager, WechatLoginManager.current);
        assertNull(manager.pendingCallback);
        assertNull(manager.pendingSessionId);
        // An appId without the "wx" prefix gives invalid_config.
        assertEquals("invalid_config", Dart.call(activity, LOGIN, "login", "appId", "5a2b3c4d", "requestId", "r1").code);
        // Cancel with nothing pending still answers its own call once.
        assertEquals(1, Dart.call(activity, LOGIN, "cancel", "requestId", "r1").count);
    }

    @Test
    public void wxEntryAnswersThePendingLogin() {
        MainActivity activity = Dart.launch().get();
        Dart.consent(activity, true);
        Dart.call(activity, LOGIN, "login", "appId", "wx5a2b3c4d", "requestId", "r0");
        WechatLoginManager manager = activity.getWechatLoginManager();
        // The API object exists even without WeChat installed, which the entry tests rely on.
        assertNotNull(manager.api);

        Dart.Reply login = pendingLogin(manager);
        // A cancel carrying another requestId leaves the pending login unanswered.
        Dart.call(activity, LOGIN, "cancel", "requestId", "r9");
        assertEquals(0, login.count);
        Dart.Reply cancel = Dart.call(activity, LOGIN, "cancel", "requestId", "r1");
        assertEquals("auth_cancelled", login.code);
        assertEquals(1, cancel.count);

        login = pendingLogin(manager);
        // With a mismatched state the entry still finishes, but the pending login stays in place.
        assertTrue(auth(0, "s2", "c0de").isFinishing());
        assertEquals(0, login.count);
        assertSame(login, manager.pendingCallback);
        auth(0, "s1", "c0de");
        assertEquals("c0de", login.value);
        assertNull(manager.pendingCallback);
        // A repeat response after the login was answered changes nothing; count stays 1.
        auth(0, "s1", "c0de");
        assertEquals(1, login.count);

        login = pendingLogin(manager);
        // errCode -4 maps to auth_denied and -2 to auth_cancelled.
        auth(-4, "s1", null);
        assertEquals("auth_denied", login.code);
        login = pendingLogin(manager);
        auth(-2, "s1", null);
        assertEquals("auth_cancelled", login.code);
        assertEquals(1, login.count);
    }

    @Test
    public void payChecksThenWxPayEntryAnswersThePendingPrepayId() {
        ActivityController<MainActivity> controller = Dart.launch();
        MainActivity activity = controller.get();
        Dart.consent(activity, true);
        Dart.Reply available = Dart.call(activity, PAY, "checkAvailable", "appId", "wx5a2b3c4d");
        assertEquals("wechat_unavailable", available.code);
        assertEquals("请先安装微信", available.message);
        Map<String, Object> params = new HashMap<>();
        params.put("appid", " wx5a2b3c4d ");
        params.put("partnerid", "1900000109");
        params.put("prepayid", "wx2001");
        params.put("noncestr", "5K8264ILTKCH16CQ");
        params.put("timestamp", 1412000000);
        // Without sign the params fail validation; once sign is added the padded appid does not
        // stop the call getting further.
        assertEquals("invalid_params", Dart.call(activity, PAY, "pay", "appId", "wx5a2b3c4d", "params", params).code);
        params.put("sign", "C380BEC2BFD727A4B6845133519F3AD6");
        // Without WeChat the API can't be had, so the launch is not confirmed.
        Dart.Reply pay = Dart.call(activity, PAY, "pay", "appId", "wx5a2b3c4d", "params", params);
        // With no API available the launch is unconfirmed, so pay_unknown is returned and no
        // callback stays pending.
        assertEquals("pay_unknown", pay.code);
        WechatPayManager manager = activity.getWechatPayManager();
        assertNull(manager.pendingCallback);

        pay = pendingPay(manager);
        // A response for another prepayId is ignored; only the pending order's id is answered.
        paid(0, "wx2999");
        assertEquals(0, pay.count);
        paid(0, "wx2001");
        assertEquals(1, pay.count);
        // Success answers with no error code and clears the pending order.
        assertNull(pay.code);
        assertNull(manager.pendingOrderId);
        pay = pendingPay(manager);
        paid(-2, "wx2001");
        assertEquals("pay_cancelled", pay.code);

        // Back in the app with no response from WeChat: the returned task answers after 1.5 s.
        pay = pendingPay(manager);
        // Pause then resume stands for returning from WeChat; idling 1500 ms runs the delayed
        // task, which answers pay_returned once.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("pay_returned", pay.code);
        assertEquals(1, pay.count);
    }
}
