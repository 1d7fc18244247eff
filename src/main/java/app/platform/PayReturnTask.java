/*
 * A task that delivers a payment result message. It only acts while the handler is not destroyed
 * and the request it was made for is still current. It then takes the pending callback, clears the
 * waiting state and both timers, and answers success.
 */
package app.platform;

import android.os.Handler;

import io.flutter.plugin.common.MethodChannel;

public final class PayReturnTask implements Runnable {
    public final AlipayHandler handler;
    public final long requestId;
    public final String message;

    public PayReturnTask(AlipayHandler handler, long requestId, String message) {
        this.handler = handler;
        this.requestId = requestId;
        this.message = message;
    }

    @Override
    public final void run() {
        AlipayHandler handler = this.handler;
        // A stale task, for example request 5 running after requestId moved to 6, does nothing.
        if (!handler.destroyed && handler.requestId == requestId) {
            MethodChannel.Result callback = handler.pendingCallback;
            // The field is cleared before answering, so no other task can answer the same call.
            handler.pendingCallback = null;
            handler.waitingForResult = false;
            Handler mainHandler = handler.mainHandler;
            mainHandler.removeCallbacks(handler.timeoutTask);
            mainHandler.removeCallbacks(handler.returnedTask);
            // The callback is null when a timeout or returned task already answered.
            if (callback != null) {
                // Success is reported with the message, while the failure paths report an error.
                callback.success(message);
            }
        }
    }
}
