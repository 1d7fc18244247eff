/*
 * Receives WeChat payment callbacks and reports the outcome to the Flutter result held by the
 * shared WechatPayManager.current. onCreate and onNewIntent pass the intent to the manager's API
 * only while a payment is pending. They finish the activity at once when the intent is not
 * handled. onResp drops results for another prepay order and clears the pending order, the waiting
 * flag and both scheduled tasks. It then maps the error code to success, a cancelled error or an
 * unknown error.
 */
package com.renbera.jqhzjsq.wxapi;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import app.platform.WechatPayManager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import io.flutter.plugin.common.MethodChannel;

public final class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		Intrinsics.checkNotNullExpressionValue(this.getIntent(), "getIntent(...)");
		WechatPayManager wechatPayManager = WechatPayManager.current;
		boolean handleIntent = false;
		if (wechatPayManager != null) {
			IWXAPI api = wechatPayManager.wxApi;
			if (api != null && wechatPayManager.pendingCallback != null) {
				try {
					// When handleIntent returns true, the activity stays open until onResp or
					// onReq finishes it.
					handleIntent = api.handleIntent(this.getIntent(), this);
				} catch (Exception unused) {
					// handleIntent stays false after this error, so the activity finishes below.
					wechatPayManager.finishWithError("pay_unknown", "微信回调异常，请查询支付结果");
				}
			}
		}
		if (!handleIntent) {
			this.finish();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		Intrinsics.checkNotNullParameter(intent, "intent");
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the newest callback when the running activity is
		// reused.
		this.setIntent(intent);
		WechatPayManager wechatPayManager = WechatPayManager.current;
		boolean handleIntent = false;
		if (wechatPayManager != null) {
			IWXAPI api = wechatPayManager.wxApi;
			if (api != null && wechatPayManager.pendingCallback != null) {
				try {
					handleIntent = api.handleIntent(intent, this);
				} catch (Exception unused) {
					wechatPayManager.finishWithError("pay_unknown", "微信回调异常，请查询支付结果");
				}
			}
		}
		if (!handleIntent) {
			this.finish();
		}
	}

	@Override
	public void onReq(BaseReq baseReq) {
		Intrinsics.checkNotNullParameter(baseReq, "req");
		// Requests coming from WeChat are not handled; the activity just closes.
		this.finish();
	}

	@Override
	public void onResp(BaseResp baseResp) {
		Intrinsics.checkNotNullParameter(baseResp, "resp");
		WechatPayManager wechatPayManager = WechatPayManager.current;
		if (wechatPayManager == null) {
			this.finish();
			return;
		}
		// A response other than PayResp reports nothing and only closes the activity.
		if (baseResp instanceof PayResp) {
			PayResp payResp = (PayResp) baseResp;
			// A null or blank prepay id is not compared with pendingOrderId, so such a result is
			// still applied to the pending payment.
			String prepayId = payResp.prepayId;
			// Ignore results that belong to a different prepay order
			if (prepayId != null && !StringsKt.isBlank(prepayId) && !Intrinsics.areEqual(payResp.prepayId, wechatPayManager.pendingOrderId)) {
				this.finish();
				return;
			}
			MethodChannel.Result callback = wechatPayManager.pendingCallback;
			// A second result for the same payment finds no callback here and only closes the
			// activity.
			if (callback == null) {
				this.finish();
				return;
			}
			// The pending state is cleared and the timeout and returned tasks are removed before
			// reporting, so neither task runs for a payment that is already settled.
			wechatPayManager.pendingCallback = null;
			wechatPayManager.pendingOrderId = null;
			wechatPayManager.waitingForResult = false;
			wechatPayManager.mainHandler.removeCallbacks(wechatPayManager.timeoutTask);
			wechatPayManager.mainHandler.removeCallbacks(wechatPayManager.returnedTask);
			int errCode = baseResp.errCode;
			// Only cancellation is told apart. Any other code but ERR_OK is reported as unknown,
			// asking the user to query the payment result.
			if (errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
				callback.error("pay_cancelled", "已取消微信支付", null);
			} else if (errCode != BaseResp.ErrCode.ERR_OK) {
				callback.error("pay_unknown", "微信返回异常，请查询支付结果", null);
			} else {
				// Success carries no value; callers learn the outcome only from success versus
				// error.
				callback.success(null);
			}
		}
		this.finish();
	}
}
