/*
 * Exercises the alipay channel handled by MainActivity's AlipayHandler. It covers the consent and
 * parameter checks, one pay at a time guarded by the static inProgress flag, the pay itself
 * running on the handler's executor, and a reply timeout measured on the main looper's clock.
 */
package app.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renbera.jqhzjsq.MainActivity;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Dart;

@RunWith(RobolectricTestRunner.class)
public class AlipayPaymentTest {
    private static final String CHANNEL = "jqhzjsq/alipay";

    @After
    public void releaseBusyFlag() {
        // The flag is static; a pay dropped unrun by a test must not leave the next test busy.
        AlipayHandler.inProgress.set(false);
    }

    @Test
    public void payEndsWithTheSdksOwnNotPaidAnswer() throws Exception {
        MainActivity activity = Dart.launch().get();
        Dart.consent(activity, true);
        AlipayHandler handler = activity.getAlipayHandler();
        Dart.Reply pay = Dart.call(activity, CHANNEL, "pay", "orderString", "app_id=2021000000000000&method=alipay.trade.app.pay");
        // Waiting on an empty task queued after the pay gives the pay time to reach the SDK and
        // finish.
        handler.executor.submit(() -> { }).get(60, TimeUnit.SECONDS);
        // The answer arrives through the main looper; idling delivers it.
        Dart.idle();
        assertEquals(1, pay.count);
        String text = (String) pay.value;
        assertTrue(text, text.contains("resultStatus="));
        // The SDK's answer carries a result status, and it is not the paid one.
        assertFalse(text, text.contains("9000"));
        assertFalse(AlipayHandler.inProgress.get());
        assertNull(handler.pendingCallback);
        // Nothing answers the same call again once the timeout would have come.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals(1, pay.count);
    }

    @Test
    public void checksConsentThenParams() {
        MainActivity activity = Dart.launch().get();
        // Both methods are refused before consent, ahead of any parameter check.
        assertEquals("privacy_required", Dart.call(activity, CHANNEL, "checkAvailable").code);
        assertEquals("privacy_required", Dart.call(activity, CHANNEL, "pay", "orderString", "a=1").code);
        Dart.consent(activity, true);
        Dart.Reply available = Dart.call(activity, CHANNEL, "checkAvailable");
        assertEquals(1, available.count);
        assertNull(available.code);
        // A blank orderString is rejected without leaving the busy flag set.
        assertEquals("invalid_params", Dart.call(activity, CHANNEL, "pay", "orderString", "  ").code);
        assertFalse(AlipayHandler.inProgress.get());
        assertTrue(Dart.call(activity, CHANNEL, "refund").notImplemented);
    }

    @Test
    public void secondPayIsBusyAndTheFirstTimesOut() throws Exception {
        MainActivity activity = Dart.launch().get();
        Dart.consent(activity, true);
        AlipayHandler handler = activity.getAlipayHandler();
        // Holds the executor so the SDK is not reached before the clock moves on.
        CountDownLatch gate = new CountDownLatch(1);
        // The gate is never released; this task waits until shutdownNow interrupts it.
        handler.executor.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
        });
        Dart.Reply first = Dart.call(activity, CHANNEL, "pay", "orderString", "a=1");
        // The pay sits behind the gate, so there is no reply yet.
        assertEquals(0, first.count);
        assertEquals("pay_busy", Dart.call(activity, CHANNEL, "pay", "orderString", "a=2").code);
        // After 119 seconds there is still no reply, and the next second brings pay_timeout, so
        // the timeout is 120 seconds on the looper clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertEquals(0, first.count);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("pay_timeout", first.code);
        // The timeout also clears pendingCallback.
        assertNull(handler.pendingCallback);
        // Drop the queued pay: on the advanced clock the SDK would call Alipay's servers.
        handler.executor.shutdownNow();
    }
}
