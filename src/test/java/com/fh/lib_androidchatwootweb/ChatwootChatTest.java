/*
 * Covers the customer-service channel on MainActivity and the chat screens it starts. open checks
 * consent, configuration and login identity, then starts ChatwootActivity for a result and stays
 * busy until that result returns. The screen fetches an identity hash from IdentityHashServer,
 * caches it, builds the page with ChatwootHtmlBuilder and loads it in a WebView. The WebView is
 * shown only after the page reports ready with the current load identifier. The screen also
 * retries failed fetches, saves attachments through the document picker, routes popup links,
 * answers the page's file chooser and opens image previews.
 */
package com.fh.lib_androidchatwootweb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.robolectric.RuntimeEnvironment;

import chatwootserver.IdentityHashServer;

import com.renbera.jqhzjsq.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import testsupport.Dart;

@RunWith(RobolectricTestRunner.class)
public class ChatwootChatTest {
    private static final String ID = "0123456789abcdef0123456789abcdef";
    /** HMAC-SHA256 of ID keyed with "inbox-secret", lower-case hex. */
    private static final String HASH = "0f334b2fb35dbcf1309c7e6686419222a9d7bb39c204012074e0bfde4e050a6f";
    private static final String CHANNEL = "jqhzjsq/customer_service";

    /**
     * Created fresh before each test; it counts hash requests in requests and answers with errors
     * while failing is set.
     */
    private IdentityHashServer server;

    @Before
    public void startServer() throws Exception {
        server = new IdentityHashServer("inbox-secret");
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Keys and values alternate, the form Dart.call takes; baseUrl, loginType and isVip vary so
     * each refusal can be reached.
     */
    private static Object[] openArgs(String loginType, boolean vip, String baseUrl) {
        return new Object[] {"identifier", ID, "name", "Tester", "loginType", loginType, "isVip", vip,
                "websiteToken", "tok", "projectName", "jiqinghuazhijiesuo", "baseUrl", baseUrl,
                "apiBaseUrl", "https://api-chat.support.example"};
    }

    @Test
    public void openStartsTheChatForResultAndStaysBusyUntilItAnswers() {
        MainActivity main = Dart.launch().get();
        Dart.consent(main, true);
        // open sends no answer until the started chat activity returns a result.
        Dart.Reply first = Dart.call(main, CHANNEL, "open", openArgs("wechat", false, "https://chat.support.example"));
        assertEquals(0, first.count);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The request code the chat screen is started with.
        assertEquals(24661, started.requestCode);
        assertEquals(ChatwootActivity.class.getName(), started.intent.getComponent().getClassName());
        // The configuration travels as a Serializable extra. It carries the identifier, a
        // 30-second timeout and the login type as a string custom attribute.
        ChatwootConfiguration config = (ChatwootConfiguration) started.intent.getSerializableExtra("extra_configuration");
        assertEquals(ID, config.getUserContext().getIdentifier());
        assertEquals(30L, config.getTimeoutIntervalSeconds());
        assertEquals(new ChatwootParameterValue.StringValue("wechat"), config.getCustomAttributes().get("login_type"));

        Dart.Reply second = Dart.call(main, CHANNEL, "open", openArgs("wechat", false, "https://chat.support.example"));
        // While the first open waits on its result, a second open is refused.
        assertEquals("customer_busy", second.code);

        // A cancelled chat still completes the first call, without an error code and with a null
        // value.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, first.count);
        assertNull(first.value);
        assertNull(first.code);
        Dart.Reply third = Dart.call(main, CHANNEL, "open", openArgs("wechat", false, "https://chat.support.example"));
        // No immediate reply means the third open was accepted rather than refused as busy.
        assertEquals(0, third.count);
    }

    @Test
    public void openRefusesBadConfigUnavailableIdentityAndMissingConsent() {
        MainActivity main = Dart.launch().get();
        // Refusals come in order: consent first, then a baseUrl other than the configured one.
        // After that come the logins with no usable identity, a guest with VIP and a localPassword
        // login.
        assertEquals("privacy_required", Dart.call(main, CHANNEL, "open", openArgs("wechat", false, "https://chat.support.example")).code);
        Dart.consent(main, true);
        assertEquals("invalid_config", Dart.call(main, CHANNEL, "open", openArgs("wechat", false, "https://other.example")).code);
        assertEquals("identity_unavailable", Dart.call(main, CHANNEL, "open", openArgs("guest", true, "https://chat.support.example")).code);
        assertEquals("identity_unavailable", Dart.call(main, CHANNEL, "open", openArgs("localPassword", false, "https://chat.support.example")).code);
        // None of the refused calls started the chat.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    private ChatwootConfiguration config(String websiteToken, String name, LinkedHashMap<String, ChatwootParameterValue> attributes) {
        // The last argument points the hash fetch at the local IdentityHashServer; 30L is the
        // timeout read back in the open test.
        return new ChatwootConfiguration(websiteToken, "https://chat.support.example", "jiqinghuazhijiesuo",
                new ChatwootUserContext(ID, name), attributes, new ChatwootTextConfiguration(), false, -1, 30L,
                "zh_CN", server.url());
    }

    private ChatwootActivity openScreen(ChatwootConfiguration config) {
        // setup() takes the activity through create, start and resume before returning it.
        Intent intent = ChatwootActivity.Companion.createIntent(RuntimeEnvironment.getApplication(), config);
        return Robolectric.buildActivity(ChatwootActivity.class, intent).setup().get();
    }

    /** Runs the main looper until the condition holds; the hash fetch answers from another thread. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 400 rounds of a 10 ms sleep and a main-looper idle, about four seconds; the
        // final assertion fails the test if the condition never held.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static ShadowWebView web(Activity screen) {
        return shadowOf((WebView) screen.findViewById(R.id.chatWebView));
    }

    private static int visibility(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    @Test
    public void screenLoadsThePageWithTheFetchedHashAndFollowsItsEvents() throws Exception {
        ChatwootActivity screen = openScreen(config("tok", "Tester", new LinkedHashMap<>()));
        ShadowWebView web = web(screen);
        // The page is loaded only once the hash has arrived from the server thread.
        await(() -> web.getLastLoadDataWithBaseURL() != null);
        String page = web.getLastLoadDataWithBaseURL().data;
        assertEquals("https://chat.support.example", web.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(page.contains("var identifierHash = \"" + HASH + "\";"));
        // The WebView stays invisible until the page reports ready.
        assertEquals(View.INVISIBLE, visibility(screen, R.id.chatWebView));

        // The page embeds its load identifier in the ready notification it sends, and the regex
        // captures it.
        Matcher ready = Pattern.compile("notifyNative\\(\"ready\", \"([^\"]+)\"\\)").matcher(page);
        assertTrue(ready.find());
        ChatwootActivity.ChatwootJavascriptBridge bridge =
                (ChatwootActivity.ChatwootJavascriptBridge) web.getJavascriptInterface("ChatwootAndroid");
        // A ready event with an outdated load identifier is ignored.
        bridge.onEvent("{\"state\":\"ready\",\"loadIdentifier\":\"stale\"}");
        assertEquals(View.INVISIBLE, visibility(screen, R.id.chatWebView));
        // The matching identifier shows the WebView and hides the progress bar.
        bridge.onEvent("{\"state\":\"ready\",\"loadIdentifier\":\"" + ready.group(1) + "\"}");
        assertEquals(View.VISIBLE, visibility(screen, R.id.chatWebView));
        assertEquals(View.GONE, visibility(screen, R.id.chatProgressBar));

        // An attachment link goes to the save dialog instead of being navigated to; other links load.
        String attachment = "https://chat.support.example/rails/active_storage/blobs/abc/report.pdf";
        // Returning true means the client handled the attachment link itself; false for the plain
        // link lets the WebView navigate.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(screen.findViewById(R.id.chatWebView), attachment));
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(screen.findViewById(R.id.chatWebView), "https://chat.support.example/faq"));
        // The save intent comes from the attachment link, since the plain link started nothing.
        Intent save = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        // The suggested document name is the last path segment of the link.
        assertEquals("report.pdf", save.getStringExtra(Intent.EXTRA_TITLE));

        // The preview starts only after a main-looper idle, so the bridge call is followed by one.
        bridge.onImagePreview("{\"url\":\"https://chat.support.example/uploads/cat.png\"}");
        shadowOf(Looper.getMainLooper()).idle();
        Intent preview = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChatwootImagePreviewActivity.class.getName(), preview.getComponent().getClassName());

        // The hash is cached by portal, identifier and base URL: a second screen asks no more.
        assertEquals(1, server.requests.get());
        ShadowWebView again = web(openScreen(config("tok", "Tester", new LinkedHashMap<>())));
        await(() -> again.getLastLoadDataWithBaseURL() != null);
        assertTrue(again.getLastLoadDataWithBaseURL().data.contains(HASH));
        assertEquals(1, server.requests.get());
    }

    @Test
    public void failedHashFetchRetriesThenShowsRetryWhichLoadsAgain() throws Exception {
        server.failing = true;
        ChatwootActivity screen = openScreen(config("tok", "Tester", new LinkedHashMap<>()));
        // Each failure schedules the next attempt 800 ms later: the clock is moved on in steps.
        for (int i = 0; i < 600 && visibility(screen, R.id.chatErrorContainer) != View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Four fetches are made in all before the error screen appears.
        assertEquals(4, server.requests.get());
        assertEquals(View.VISIBLE, visibility(screen, R.id.retryButton));
        assertEquals(new ChatwootTextConfiguration().getLoadFailureMessage(),
                ((TextView) screen.findViewById(R.id.chatErrorMessage)).getText().toString());
        // No page was loaded while the fetches failed.
        assertNull(web(screen).getLastLoadDataWithBaseURL());

        server.failing = false;
        // The retry button starts a new fetch, which now succeeds, loads the page and hides the
        // error container.
        screen.findViewById(R.id.retryButton).performClick();
        await(() -> web(screen).getLastLoadDataWithBaseURL() != null);
        assertEquals(View.GONE, visibility(screen, R.id.chatErrorContainer));
    }

    @Test
    public void blankWebsiteTokenShowsInvalidTokenWithoutRetry() {
        // A blank token fails before any request: the error shows without a retry button, and the
        // server counts nothing.
        ChatwootActivity screen = openScreen(config("   ", "Tester", new LinkedHashMap<>()));
        assertEquals(View.VISIBLE, visibility(screen, R.id.chatErrorContainer));
        assertEquals(View.GONE, visibility(screen, R.id.retryButton));
        assertEquals(new ChatwootTextConfiguration().getInvalidWebsiteTokenMessage(),
                ((TextView) screen.findViewById(R.id.chatErrorMessage)).getText().toString());
        assertEquals(0, server.requests.get());
    }

    @Test
    public void htmlEscapesStringsAndRendersWholeNumbersWithoutFraction() {
        LinkedHashMap<String, ChatwootParameterValue> attributes = new LinkedHashMap<>();
        attributes.put("count", new ChatwootParameterValue.NumberValue(3.0));
        attributes.put("ratio", new ChatwootParameterValue.NumberValue(2.5));
        // Built with load identifier "load-1" and a null hash, which renders as an empty string.
        String html = ChatwootHtmlBuilder.INSTANCE.html(config("tok", "a\"b\n</script>", attributes), "load-1", null);
        assertTrue(html.contains("var userName = \"a\\\"b\\n\\u003c/script>\";"));
        assertFalse(html.contains("a\"b"));
        // 3.0 renders as 3, while 2.5 keeps its fraction; the LinkedHashMap keeps the attributes
        // in insertion order.
        assertTrue(html.contains("var customAttributes = {\"count\": 3, \"ratio\": 2.5};"));
        assertTrue(html.contains("var identifierHash = \"\";"));
    }

    /** Serves the bytes at the path on 127.0.0.1. */
    private static HttpServer serve(String path, byte[] body) throws Exception {
        // Port 0 picks a free loopback port. Each request gets status 200, body.length as the
        // content length, and the body.
        HttpServer files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        files.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        files.start();
        return files;
    }

    @Test
    public void savedAttachmentHoldsTheServedBytes() throws Exception {
        byte[] body = "%PDF-1.4 attachment".getBytes(StandardCharsets.UTF_8);
        HttpServer files = serve("/rails/active_storage/blobs/abc/report.pdf", body);
        try {
            ChatwootActivity screen = openScreen(config("tok", "Tester", new LinkedHashMap<>()));
            // A loopback http URL with the blob path, so the attachment rule matches and the bytes
            // are really downloaded.
            String url = "http://127.0.0.1:" + files.getAddress().getPort() + "/rails/active_storage/blobs/abc/report.pdf";
            assertTrue(web(screen).getWebViewClient().shouldOverrideUrlLoading(screen.findViewById(R.id.chatWebView), url));
            Intent save = shadowOf(screen).getNextStartedActivityForResult().intent;
            File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.pdf");
            // Answering the save dialog with a file URI in the cache dir makes the download go
            // into that file.
            shadowOf(screen).receiveResult(save, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
            // The download runs off the main thread; the toast the test waits for marks its end.
            await(() -> ShadowToast.getTextOfLatestToast().startsWith("附件"));
            assertEquals("附件已保存：report.pdf", ShadowToast.getTextOfLatestToast());
            assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        } finally {
            files.stop(0);
        }
    }

    /** Follows the link in a popup window that the page opens, as WebView would; returns the popup. */
    private static WebView followInPopup(ChatwootActivity screen, String link) {
        WebView view = screen.findViewById(R.id.chatWebView);
        // A WebViewTransport in the message lets the chrome client hand back the popup WebView it
        // created.
        WebView.WebViewTransport transport = view.new WebViewTransport();
        // With isDialog false and isUserGesture true, the chrome client must accept the window.
        assertTrue(web(screen).getWebChromeClient().onCreateWindow(view, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        WebView popup = transport.getWebView();
        // The popup's client claims the link, and after a looper idle the popup has been
        // destroyed.
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, link));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(popup).wasDestroyCalled());
        return popup;
    }

    @Test
    public void popupLinkOpensOutsideOrSavesTheAttachmentAndThePopupIsDestroyed() {
        ChatwootActivity screen = openScreen(config("tok", "Tester", new LinkedHashMap<>()));
        followInPopup(screen, "https://chat.support.example/faq");
        // A plain link from a popup opens outside the app as an ACTION_VIEW intent.
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://chat.support.example/faq", opened.getDataString());

        // An attachment link from a popup goes to the save dialog, as it does in the main view.
        followInPopup(screen, "https://chat.support.example/rails/active_storage/blobs/abc/report.pdf");
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void fileChooserHandsThePickedUriOrNullOnCancelToThePage() {
        ChatwootActivity screen = openScreen(config("tok", "Tester", new LinkedHashMap<>()));
        WebView view = screen.findViewById(R.id.chatWebView);
        List<Uri[]> answers = new ArrayList<>();
        Uri picked = Uri.parse("content://com.example.documents/document/7");

        // Even with null params the chooser opens ACTION_OPEN_DOCUMENT and answers through the
        // callback, which collects into answers.
        assertTrue(web(screen).getWebChromeClient().onShowFileChooser(view, answers::add, null));
        Intent open = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        shadowOf(screen).receiveResult(open, Activity.RESULT_OK, new Intent().setData(picked));
        // A picked document reaches the page as a one-element array.
        assertArrayEquals(new Uri[] {picked}, answers.get(0));

        assertTrue(web(screen).getWebChromeClient().onShowFileChooser(view, answers::add, null));
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        // A cancelled pick answers with null rather than an empty array.
        assertNull(answers.get(1));
    }

    @Test
    public void imagePreviewLoadsTheImageOffTheMainThreadPadsBySystemBarsAndGoesBack() throws Exception {
        // The bytes of a PNG image, served as /cat.png.
        byte[] png = Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
        HttpServer images = serve("/cat.png", png);
        try {
            Intent intent = ChatwootImagePreviewActivity.Companion.createIntent(RuntimeEnvironment.getApplication(),
                    "http://127.0.0.1:" + images.getAddress().getPort() + "/cat.png");
            ChatwootImagePreviewActivity preview =
                    Robolectric.buildActivity(ChatwootImagePreviewActivity.class, intent).setup().get();
            // The preview's root view is the first child of the content frame, and its first child
            // is the ImageView.
            ViewGroup root = (ViewGroup) ((ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0);
            ImageView image = (ImageView) root.getChildAt(0);
            // The image is fetched off the main thread, so the drawable appears only after
            // polling.
            await(() -> image.getDrawable() != null);

            // System-bar insets of 1, 2, 3 and 4 for left, top, right and bottom become padding of
            // the same sizes; left is not checked.
            ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
                    .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4)).build());
            assertEquals(2, root.getPaddingTop());
            assertEquals(4, root.getPaddingBottom());
            assertEquals(3, root.getPaddingRight());

            // Clicking the root's third child finishes the activity.
            root.getChildAt(2).performClick();
            assertTrue(preview.isFinishing());
        } finally {
            images.stop(0);
        }
    }
}
