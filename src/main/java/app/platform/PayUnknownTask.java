/*
 * Answers the pending payment call with the pay_unknown error. It uses the same guard as
 * PayReturnTask: the handler must not be destroyed and the requestId must still match. It clears
 * the waiting state and both timers before replying.
 */
package app.platform;

import android.os.Handler;

import io.flutter.plugin.common.MethodChannel;

public final class PayUnknownTask implements Runnable {
    public final AlipayHandler handler;
    public final long requestId;

    public PayUnknownTask(AlipayHandler handler, long requestId) {
        this.handler = handler;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        AlipayHandler handler = this.handler;
        // Ignored after dispose or once a newer request has started.
        if (!handler.destroyed && handler.requestId == requestId) {
            MethodChannel.Result callback = handler.pendingCallback;
            handler.pendingCallback = null;
            handler.waitingForResult = false;
            Handler mainHandler = handler.mainHandler;
            mainHandler.removeCallbacks(handler.timeoutTask);
            mainHandler.removeCallbacks(handler.returnedTask);
            // The callback is null if another task answered first.
            if (callback != null) {
                callback.error("pay_unknown", "支付宝结果暂未确认，请检查会员状态", null);
            }
        }
    }
}
