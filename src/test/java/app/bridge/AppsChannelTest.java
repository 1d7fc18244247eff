/*
 * Plays the Dart side of the jqhzjsq/apps channel under Robolectric. It installs packages into the
 * shadow package manager, then checks installation states, launching, icons and an unknown method.
 * Worker replies are awaited, and immediate replies are read directly.
 */
package app.bridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.renbera.jqhzjsq.MainActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import testsupport.Dart;

@RunWith(RobolectricTestRunner.class)
public class AppsChannelTest {
    private static final String CH = "jqhzjsq/apps";
    private static final String PUBG = "com.tencent.tmgp.pubgmhd";
    private static final String UAM = "com.tencent.mf.uam";
    private static final String OTHER = "com.example.other";

    /**
     * Registers the package together with a "<pkg>.Main" activity that has a MAIN/LAUNCHER filter,
     * so a launch intent for the package can be resolved to that class.
     */
    private static void install(MainActivity activity, String pkg) {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /** The reply comes from a worker thread that posts to the main thread. */
    private static Dart.Reply await(Dart.Reply reply) throws InterruptedException {
        // Polls at most 500 times at 10 ms, about five seconds, idling the main looper on each
        // round so the reply posted by the worker can run.
        for (int i = 0; i < 500 && reply.count == 0; i++) {
            Thread.sleep(10);
            Dart.idle();
        }
        // Exactly one reply is required, so a task that answered twice fails here too.
        assertEquals(1, reply.count);
        return reply;
    }

    @Test
    public void installedStatesLaunchAndIcons() throws Exception {
        MainActivity activity = Dart.launch().get();
        install(activity, PUBG);
        install(activity, OTHER);

        // OTHER is installed but has no entry, because only game packages are reported; map
        // equality ignores order.
        Map<String, Boolean> expected = new HashMap<>();
        expected.put(PUBG, true);
        expected.put(UAM, false);
        assertEquals(expected, await(Dart.call(activity, CH, "getSupportedInstallationStates")).value);

        // only an installed game package is started
        assertEquals(true, Dart.call(activity, CH, "launchApplication", "packageName", " " + PUBG + " ").value);
        // The call above sends the name padded with spaces and expects true, and the activity
        // started is PUBG's launcher activity.
        assertEquals(PUBG + ".Main", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // UAM is a game that is not installed and OTHER is installed but is no game; both give
        // false, and no activity is started for either.
        assertEquals(false, Dart.call(activity, CH, "launchApplication", "packageName", UAM).value);
        assertEquals(false, Dart.call(activity, CH, "launchApplication", "packageName", OTHER).value);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        byte[] png = (byte[]) await(Dart.call(activity, CH, "getApplicationIcon", "packageName", PUBG)).value;
        // A PNG begins with the byte 0x89 followed by 'P', 'N', 'G'.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        // A game that is not installed gets a null icon from the worker.
        assertNull(await(Dart.call(activity, CH, "getApplicationIcon", "packageName", UAM)).value);
        assertNull(Dart.call(activity, CH, "getApplicationIcon", "packageName", OTHER).value);
        // A method the channel does not know is reported as not implemented.
        assertTrue(Dart.call(activity, CH, "other").notImplemented);
    }
}
