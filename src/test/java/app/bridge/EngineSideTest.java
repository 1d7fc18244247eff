/*
 * Tests ChannelDispatcher one kind number at a time under Robolectric. Each test builds it with a
 * kind and a target and checks only effects visible from outside: view padding, payloads reaching
 * a receive-content listener, recorded key answers, log text under the PigeonProxyApiRegistrar
 * tag, and message replies.
 */
package app.bridge;

import static org.junit.Assert.*;

import android.content.ClipDescription;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import io.flutter.plugins.webviewflutter.AndroidWebkitLibraryPigeonProxyApiRegistrar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EngineSideTest {
    @Test
    public void type0PadsBySystemBars() {
        View view = new View(RuntimeEnvironment.getApplication());
        // Insets are left 5, top 20, right 7, bottom 40 for the system bars.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(5, 20, 7, 40)).build();
        // The same insets object comes back.
        assertSame(insets, new ChannelDispatcher(0, view).onApplyWindowInsets(view, insets));
        // Only top 20 and bottom 40 become padding; left and right stay 0.
        assertEquals(Arrays.asList(0, 20, 0, 40), Arrays.asList(view.getPaddingLeft(), view.getPaddingTop(),
                view.getPaddingRight(), view.getPaddingBottom()));
    }

    @Test
    public void commitContentReachesReceiver() {
        View view = new View(RuntimeEnvironment.getApplication());
        List<ContentInfoCompat> received = new ArrayList<>();
        // A one-element array lets the listener's behaviour change between calls: returning null
        // consumes the payload, and returning it leaves it unconsumed.
        boolean[] consume = {true};
        ViewCompat.setOnReceiveContentListener(view, new String[] {"image/*"}, (v, payload) -> {
            received.add(payload);
            return consume[0] ? null : payload;
        });
        Uri content = Uri.parse("content://ime/img.png");
        Uri link = Uri.parse("https://ime.example/img");
        InputContentInfoCompat info = new InputContentInfoCompat(content,
                new ClipDescription("img", new String[] {"image/png"}), link);
        ChannelDispatcher dispatcher = new ChannelDispatcher(1, view);

        // With flags 0 and no options, a consumed payload makes commitContent return true.
        assertTrue(dispatcher.commitContent(info, 0, null));
        ContentInfoCompat payload = received.get(0);
        assertEquals(content, payload.getClip().getItemAt(0).getUri());
        assertEquals(link, payload.getLinkUri());
        assertEquals(ContentInfoCompat.SOURCE_INPUT_METHOD, payload.getSource());
        // Without the permission flag the payload carries no extras.
        assertNull(payload.getExtras());

        // flag 1: permission requested, the info travels in a copy of the caller's bundle
        Bundle opts = new Bundle();
        opts.putString("k", "v");
        consume[0] = false;
        // The listener now hands the payload back, so commitContent returns false.
        assertFalse(dispatcher.commitContent(info, 1, opts));
        Bundle extras = received.get(1).getExtras();
        assertEquals("v", extras.getString("k"));
        // The extras hold both the caller's "k" entry and the INPUT_CONTENT_INFO entry. The
        // caller's bundle still has one entry, so the info was added to a copy.
        assertNotNull(extras.getParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO"));
        assertEquals(1, opts.size());
    }

    @Test
    public void type11ReportsHandled() throws Exception {
        List<Boolean> answers = new ArrayList<>();
        ChannelDispatcher inner = new ChannelDispatcher(10, (io.flutter.embedding.engine.systemchannels.KeyEventChannel.EventResponseHandler) answers::add);
        ChannelDispatcher reply = new ChannelDispatcher(11, inner);
        // {"handled":true} gives true; an empty object and a null reply both give false, recorded
        // in call order.
        reply.reply(new JSONObject("{\"handled\":true}"));
        reply.reply(new JSONObject("{}"));
        reply.reply(null);
        assertEquals(Arrays.asList(true, false, false), answers);
    }

    /**
     * Gathers the messages logged under the tag and clears the log, so each call sees only what
     * was logged since the previous call.
     */
    private static String log() {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PigeonProxyApiRegistrar")) sb.append(item.msg).append('\n');
        ShadowLog.clear();
        return sb.toString();
    }

    @Test
    public void pigeonRepliesLogFailures() {
        ShadowLog.clear();
        ChannelDispatcher remove = new ChannelDispatcher(13, new s2.i(7));
        // A list holding one null is a success and logs nothing. A three-element error list and a
        // reply that is not a list both log a message naming identifier 7.
        remove.reply(Collections.singletonList(null));
        assertEquals("", log());
        remove.reply(Arrays.asList("code", "message", null));
        assertTrue(log().contains("identifier: 7"));
        remove.reply("unreachable");
        assertTrue(log().contains("identifier: 7"));

        s2.g_2 api = new s2.g_2(new AndroidWebkitLibraryPigeonProxyApiRegistrar());
        new ChannelDispatcher(15, api).reply(Collections.singletonList(null));
        assertEquals("", log());
        // The code and message of the error list appear joined as "Certificate: bad, went wrong".
        new ChannelDispatcher(15, api).reply(Arrays.asList("bad", "went wrong", "d"));
        String failed = log();
        assertTrue(failed, failed.contains("Certificate: bad, went wrong"));
        // Kind 25 with a null reply logs a channel-error for SslCertificateDName.
        new ChannelDispatcher(25, api).reply(null);
        String unreachable = log();
        assertTrue(unreachable, unreachable.contains("SslCertificateDName: channel-error"));
    }

    @Test
    public void onMessageAnswersNullOrWrappedError() {
        s2.j_2 api = new s2.j_2(new AndroidWebkitLibraryPigeonProxyApiRegistrar());
        List<Object> replies = new ArrayList<>();
        // The same message is sent twice to kind 20. The first is answered with a list holding
        // null; the second gets an error list whose first item is "IllegalArgumentException" and
        // whose message mentions "already been added: 3".
        new ChannelDispatcher(20, api).onMessage(Collections.singletonList(3L), replies::add);
        new ChannelDispatcher(20, api).onMessage(Collections.singletonList(3L), replies::add);
        // Kind 21 with the arguments 4 and "text" is answered with a list holding null.
        new ChannelDispatcher(21, api).onMessage(Arrays.asList(4L, "text"), replies::add);
        assertEquals(Collections.singletonList(null), replies.get(0));
        List<?> error = (List<?>) replies.get(1);
        assertEquals("IllegalArgumentException", error.get(0));
        assertTrue(((String) error.get(1)).contains("already been added: 3"));
        assertEquals(Collections.singletonList(null), replies.get(2));
    }
}
