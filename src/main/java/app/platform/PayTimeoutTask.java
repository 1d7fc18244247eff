/*
 * One of two timers for a pending payment, chosen by kind. Kind 0 answers pay_timeout whenever a
 * callback is pending. Any other kind answers pay_returned only while waitingForResult is true.
 * Both clear the shared state and remove both timers, so whichever task runs first is the only one
 * to reply. They do not check requestId or destroyed; dispose removes them from the handler
 * instead.
 */
package app.platform;

import android.os.Handler;

import io.flutter.plugin.common.MethodChannel;

public final class PayTimeoutTask implements Runnable {
    /**
     * 0 selects the timeout branch; any other value selects the returned branch.
     */
    public final int kind;
    public final AlipayHandler handler;

    public PayTimeoutTask(AlipayHandler handler, int kind) {
        this.kind = kind;
        this.handler = handler;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                {
                    AlipayHandler handler = this.handler;
                    MethodChannel.Result callback = handler.pendingCallback;
                    handler.pendingCallback = null;
                    handler.waitingForResult = false;
                    Handler mainHandler = handler.mainHandler;
                    // Removing both timers also drops any other posting of this same instance.
                    mainHandler.removeCallbacks(handler.timeoutTask);
                    mainHandler.removeCallbacks(handler.returnedTask);
                    if (callback != null) {
                        callback.error("pay_timeout", "支付宝响应超时，请检查会员状态", null);
                    }
                    return;
                }
            default:
                {
                    AlipayHandler handler = this.handler;
                    // Once another task has cleared the flag, this branch does nothing.
                    if (handler.waitingForResult) {
                        MethodChannel.Result callback = handler.pendingCallback;
                        if (callback != null) {
                            handler.pendingCallback = null;
                            handler.waitingForResult = false;
                            Handler mainHandler = handler.mainHandler;
                            mainHandler.removeCallbacks(handler.timeoutTask);
                            mainHandler.removeCallbacks(handler.returnedTask);
                            callback.error("pay_returned", "已返回应用，正在确认会员状态", null);
                        }
                    }
                    return;
                }
        }
    }
}
