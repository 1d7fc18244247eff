package alipay;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

import app.platform.AlipayHandler;
import app.platform.PayReturnTask;
import app.platform.PayUnknownTask;

/**
 * Runs one Alipay payment on the handler's executor. PayTask.payV2 blocks until Alipay answers, so
 * it must stay off the main thread; the answer goes back to the main thread, tagged with the request
 * id it was started for.
 */
public final class AlipayPayTask implements Runnable {
    public final Activity activity;
    public final String orderString;
    public final AlipayHandler handler;
    public final long requestId;

    public AlipayPayTask(Activity activity, String orderString, AlipayHandler handler, long requestId) {
        this.activity = activity;
        this.orderString = orderString;
        this.handler = handler;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        try {
            Map<String, String> result = new PayTask(activity).payV2(orderString, true);
            // The SDK's answer is handed on as text; the Dart side reads resultStatus from it.
            handler.mainHandler.post(new PayReturnTask(handler, requestId, String.valueOf(result)));
        } catch (Throwable error) {
            handler.mainHandler.post(new PayUnknownTask(handler, requestId));
        } finally {
            // Released here whatever happened, so the next payment can start.
            AlipayHandler.inProgress.set(false);
        }
    }
}
