/*
 * Exercises the platform channel on a launched MainActivity. It covers Umeng analytics setup gated
 * on consent, the build number and device info, and an update download through DownloadManager.
 * The download's completion broadcast opens either the package installer or the unknown-sources
 * setting. It also covers opening external links.
 */
package app.platform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.renbera.jqhzjsq.MainActivity;
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import testsupport.Dart;

@RunWith(RobolectricTestRunner.class)
public class PlatformChannelTest {
    private static final String CH = "jqhzjsq/platform";

    @Test
    public void umengWaitsForConsentAndRegistersPluginOnce() {
        MainActivity activity = Dart.launch().get();
        Dart.Reply refused = Dart.call(activity, CH, "prepareUmengAnalyticsInitialization");
        assertEquals("privacy_not_agreed", refused.code);
        // Besides the refusal, the umeng_common_sdk channel has no handler yet.
        assertFalse(Dart.dart(activity).hasHandler("umeng_common_sdk"));

        Dart.consent(activity, true);
        assertNull(Dart.call(activity, CH, "prepareUmengAnalyticsInitialization").code);
        // A repeated call still answers exactly once without an error code, and the plugin stays
        // registered with the engine.
        Dart.Reply again = Dart.call(activity, CH, "prepareUmengAnalyticsInitialization");
        assertEquals(1, again.count);
        assertNull(again.code);
        assertTrue(activity.umengPluginRegistered);
        assertTrue(activity.getFlutterEngine().getPlugins().has(UmengCommonSdkPlugin.class));
        assertTrue(Dart.dart(activity).hasHandler("umeng_common_sdk"));
    }

    @Test
    public void buildNumberAndDeviceInfo() {
        MainActivity activity = Dart.launch().get();
        assertEquals("103", Dart.call(activity, CH, "getAppBuildNumber").value);
        Map<?, ?> info = (Map<?, ?>) Dart.call(activity, CH, "getDeviceInfo").value;
        // There must be exactly eight entries. The String cast fails any non-string value, and the
        // trim check fails any blank one.
        assertEquals(8, info.size());
        for (Map.Entry<?, ?> e : info.entrySet()) {
            assertFalse(e.getKey() + " empty", ((String) e.getValue()).trim().isEmpty());
        }
    }

    @Test
    public void updateDownloadOpensInstallerOrUnknownSourcesSetting() throws Exception {
        MainActivity activity = Dart.launch().get();
        Application app = RuntimeEnvironment.getApplication();
        // A blank url answers false and enqueues no request.
        assertEquals(false, Dart.call(activity, CH, "downloadUpdatePackage", "url", "  ").value);
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowDm = shadowOf(dm);
        assertEquals(0, shadowDm.getRequestCount());

        // The url is trimmed before it is enqueued.
        assertEquals(true, Dart.call(activity, CH, "downloadUpdatePackage", "url", " https://dl.example/u.apk ").value);
        // This is the id of the enqueued request, which the completion receiver matches against
        // the broadcast's extra.
        long id = activity.downloadId;
        DownloadManager.Request request = shadowDm.getRequest(id);
        assertEquals("https://dl.example/u.apk", shadowOf(request).getUri().toString());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Marking the request successful and creating apkFile gives the completion handler a
        // finished download on disk.
        assertTrue(activity.apkFile.createNewFile());

        // another download's completion is ignored
        complete(activity, id + 1);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Without the install grant, the app's own unknown-sources settings page opens instead of
        // the installer.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        complete(activity, id);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.renbera.jqhzjsq", settings.getDataString());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        complete(activity, id);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed out through the app's FileProvider authority with a read grant, not as
        // a file path.
        assertEquals("content://com.renbera.jqhzjsq.update.fileprovider/update/update.apk", install.getDataString());
        assertNotEquals(0, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * Broadcasts completion for the given id, then idles so the receiver has run before the next
     * assertion.
     */
    private static void complete(MainActivity activity, long id) {
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Dart.idle();
    }

    @Test
    public void openExternalUrl() {
        MainActivity activity = Dart.launch().get();
        Application app = RuntimeEnvironment.getApplication();
        // A blank url answers false.
        assertEquals(false, Dart.call(activity, CH, "openExternalUrl", "url", " ").value);
        assertEquals(true, Dart.call(activity, CH, "openExternalUrl", "url", "https://example.com/a").value);
        assertEquals("https://example.com/a", shadowOf(app).getNextStartedActivity().getDataString());
        // no app takes the link
        shadowOf(app).checkActivities(true);
        assertEquals(false, Dart.call(activity, CH, "openExternalUrl", "url", "https://example.com/b").value);
    }
}
