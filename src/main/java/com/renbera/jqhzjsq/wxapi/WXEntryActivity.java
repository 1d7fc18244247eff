/*
 * Receives WeChat SDK login callbacks and reports them to the login held by the shared
 * WechatLoginManager.current. Each new intent goes to the manager's API only while a login is
 * pending. Otherwise the activity closes at once. onResp checks the returned state against
 * pendingSessionId and maps each error code to a named error. On success it clears the manager's
 * pending fields and timeout task, then passes the auth code to the Flutter result.
 */
package com.renbera.jqhzjsq.wxapi;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import app.platform.WechatLoginManager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import io.flutter.plugin.common.MethodChannel;

public final class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	/**
	 * The activity stays open only when handleIntent returns true, leaving onReq or onResp to
	 * finish it. It finishes at once when there is no manager, no pending login, no API, a false
	 * result or an exception.
	 */
	private final void handleCallback(Intent intent) {
		WechatLoginManager wechatLoginManager = WechatLoginManager.current;
		if (wechatLoginManager != null && wechatLoginManager.pendingCallback != null) {
			try {
				IWXAPI api = wechatLoginManager.api;
				if (api != null && api.handleIntent(intent, this)) return;
			} catch (Exception unused) {
				// A failing SDK call is reported to the pending login as an error, so the login
				// does not stay waiting.
				wechatLoginManager.finishWithError("invalid_callback", "微信授权回调异常，请重试");
			}
		}
		this.finish();
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		Intrinsics.checkNotNullExpressionValue(this.getIntent(), "getIntent(...)");
		handleCallback(this.getIntent());
	}

	@Override
	public void onNewIntent(Intent intent) {
		Intrinsics.checkNotNullParameter(intent, "intent");
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the newest callback when the running activity is
		// reused.
		this.setIntent(intent);
		handleCallback(intent);
	}

	@Override
	public void onReq(BaseReq baseReq) {
		Intrinsics.checkNotNullParameter(baseReq, "request");
		// Requests coming from WeChat are not handled; the activity just closes.
		this.finish();
	}

	@Override
	public void onResp(BaseResp baseResp) {
		Intrinsics.checkNotNullParameter(baseResp, "response");
		WechatLoginManager wechatLoginManager = WechatLoginManager.current;
		if (wechatLoginManager == null) {
			this.finish();
			return;
		}
		// A response of another type, or one that arrives with no pending login, is dropped and
		// only closes the activity.
		if (baseResp instanceof SendAuth.Resp && wechatLoginManager.pendingCallback != null) {
			SendAuth.Resp response = (SendAuth.Resp) baseResp;
			String state = response.state;
			// A non-empty state must match the pending login session
			if (state != null && state.length() != 0) {
				if (!Intrinsics.areEqual(response.state, wechatLoginManager.pendingSessionId)) {
					this.finish();
					return;
				}
			}
			// Denied and cancelled are told apart. Any other code but ERR_OK is a generic failure.
			switch (baseResp.errCode) {
				case BaseResp.ErrCode.ERR_AUTH_DENIED:
					wechatLoginManager.finishWithError("auth_denied", "你已拒绝微信授权");
					break;
				case BaseResp.ErrCode.ERR_USER_CANCEL:
					wechatLoginManager.finishWithError("auth_cancelled", "已取消微信登录");
					break;
				case BaseResp.ErrCode.ERR_OK:
					// An empty or null state gets past the first check and reaches this point,
					// where it is rejected unless it equals pendingSessionId.
					if (!Intrinsics.areEqual(response.state, wechatLoginManager.pendingSessionId)) {
						wechatLoginManager.finishWithError("invalid_callback", "微信授权校验失败，请重新登录");
						break;
					} else {
						String code = response.code;
						if (code == null || StringsKt.isBlank(code)) {
							wechatLoginManager.finishWithError("invalid_callback", "微信授权校验失败，请重新登录");
							break;
						} else {
							// The login is taken out of its pending state and its timeout task is
							// removed before success is reported, so that task will not run for a
							// finished login.
							MethodChannel.Result authCallback = wechatLoginManager.pendingCallback;
							wechatLoginManager.pendingCallback = null;
							wechatLoginManager.requestId = null;
							wechatLoginManager.pendingSessionId = null;
							wechatLoginManager.mainHandler.removeCallbacks(wechatLoginManager.timeoutTask);
							if (authCallback != null) {
								authCallback.success(response.code);
								break;
							}
						}
					}
					break;
				default:
					wechatLoginManager.finishWithError("auth_failed", "微信授权失败，请重试");
					break;
			}
		}
		this.finish();
	}
}
