/*
 * Walks the Shizuku connection states through the graphics, status and shizuku channels while
 * ShizukuServer is installed, asked for permission, denied and removed. Status events are
 * collected from the status channel, and the test checks that a granted connect binds
 * PrivilegedService into the manager. It also covers installing Shizuku from the app and opening
 * its manager.
 */
package app.shizuku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.ralvaro.gamegraphics.shizuku.PrivilegedService;
import com.ralvaro.gamegraphics.shizuku.PrivilegedServiceConnection;
import com.renbera.jqhzjsq.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import shizuku.ServiceRegistry;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import shizukuserver.ShizukuServer;
import testsupport.Dart;

@RunWith(RobolectricTestRunner.class)
public class ShizukuConnectTest {
    private static final String GRAPHICS = "jqhzjsq/game_graphics";
    private static final String STATUS = "jqhzjsq/game_graphics_status";
    private static final String SHIZUKU = "jqhzjsq/shizuku";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tearDown can destroy the activity each test launches.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private MainActivity launch() {
        controller = Dart.launch();
        return controller.get();
    }

    private static String state(Object status) {
        return (String) ((Map<?, ?>) status).get("state");
    }

    /** The states of the events, each change once. */
    private static List<String> states(Dart.Events events) {
        // Collapses consecutive repeats, so events reading A, A, B, B, A give A, B, A.
        List<String> states = new ArrayList<>();
        for (Object event : events.events) {
            String state = state(event);
            if (states.isEmpty() || !states.get(states.size() - 1).equals(state)) states.add(state);
        }
        return states;
    }

    /** Runs the main looper until the reply arrives (work that went to the IO dispatcher). */
    private static Dart.Reply await(Dart.Reply reply) throws InterruptedException {
        // Runs at most 500 rounds of a 10 ms sleep plus Dart.idle, about five seconds; the reply
        // is returned even if it is still empty.
        for (int i = 0; i < 500 && reply.count == 0; i++) {
            Thread.sleep(10);
            Dart.idle();
        }
        return reply;
    }

    @Test
    public void connectWalksToReadyWithThePrivilegedServiceBound() throws Exception {
        MainActivity activity = launch();
        Dart.Events events = Dart.listen(activity, STATUS);
        // Before ShizukuServer is installed, connect answers at once with NotInstalled and is left
        // pending.
        assertEquals("NotInstalled", state(Dart.call(activity, GRAPHICS, "connect").value));

        // Installing Shizuku: the package receiver asks for the binder, the manager hands it back.
        ShizukuServer server = ShizukuServer.install(app);
        Dart.idle();
        // After the idle, the pending connect has moved past NotRunning and waits on the
        // permission.
        assertEquals("PermissionRequired", state(Dart.call(activity, GRAPHICS, "getStatus").value));
        // The pending connect asked for the permission with the code its handler expects.
        assertEquals(Integer.valueOf(21323), server.pendingRequest);

        // Granting and idling lets the pending connect finish, and the second connect answers with
        // the resulting Ready status.
        server.answerPermission(true);
        Dart.idle();
        Map<?, ?> status = (Map<?, ?>) Dart.call(activity, GRAPHICS, "connect").value;
        assertEquals("Ready", state(status));
        assertEquals(true, status.get("ready"));
        // states() collapses repeats, so this is the order of the distinct changes since listening
        // began.
        assertEquals(List.of("NotInstalled", "NotRunning", "PermissionRequired", "Connecting", "Ready"), states(events));

        // The service Shizuku started is the one the manager holds.
        Object service = server.userServices.get(PrivilegedService.class.getName());
        assertNotNull(service);
        // The first listener registered under PrivilegedService's name is taken as the connection
        // under test.
        PrivilegedServiceConnection connection = (PrivilegedServiceConnection)
                ServiceRegistry.connections.get(PrivilegedService.class.getName()).listeners.iterator().next();
        assertSame(service, connection.manager.service);
    }

    @Test
    public void deniedPermissionThenRemovedPackage() throws Exception {
        // Shizuku is installed before launch, so the first status already reads
        // PermissionRequired.
        ShizukuServer server = ShizukuServer.install(app);
        MainActivity activity = launch();
        Dart.Events events = Dart.listen(activity, STATUS);
        assertEquals("PermissionRequired", state(Dart.call(activity, SHIZUKU, "status").value));

        Dart.call(activity, SHIZUKU, "preparePermission");
        server.answerPermission(false);
        Dart.idle();
        // The denial shows up both as the last event and in getStatus.
        assertEquals("PermissionDenied", state(events.events.get(events.events.size() - 1)));
        assertEquals("PermissionDenied", state(Dart.call(activity, GRAPHICS, "getStatus").value));
        // No user service was started after the denial.
        assertTrue(server.userServices.isEmpty());

        ShizukuServer.uninstall(app);
        Dart.idle();
        Map<?, ?> status = (Map<?, ?>) Dart.call(activity, GRAPHICS, "getStatus").value;
        assertEquals("NotInstalled", state(status));
        // The status map also reports installed as false.
        assertEquals(false, status.get("installed"));
        List<String> states = states(events);
        // Only the last two distinct states are checked.
        assertEquals(List.of("PermissionDenied", "NotInstalled"), states.subList(states.size() - 2, states.size()));
    }

    @Test
    public void installFailsOnTheMissingApkAndOpenManagerNeedsShizuku() throws Exception {
        MainActivity activity = launch();
        Dart.Events events = Dart.listen(activity, STATUS);
        // assets/shizuku.apk is not in the repository: the extraction fails before any installer.
        assertEquals("install_failed", await(Dart.call(activity, GRAPHICS, "installShizuku")).code);
        // Without Shizuku installed, openManager answers false.
        assertEquals(false, Dart.call(activity, SHIZUKU, "openManager").value);

        // Without the unknown-sources grant that setting opens first.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        // install answers true even though only the settings page opened.
        assertEquals(true, Dart.call(activity, SHIZUKU, "install").value);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // Coming back with the grant retries the install; its failure arrives on the status channel.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming the activity triggers the retry.
        controller.pause().resume();
        // Polls until the last status event reads Error, for about five seconds at most.
        for (int i = 0; i < 500 && !"Error".equals(state(events.events.get(events.events.size() - 1))); i++) {
            Thread.sleep(10);
            Dart.idle();
        }
        Map<?, ?> last = (Map<?, ?>) events.events.get(events.events.size() - 1);
        assertEquals("Error", last.get("state"));
        assertTrue(((String) last.get("message")).startsWith("无法打开 Shizuku 安装器"));
        // No installer activity was started.
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // With the package installed, openManager launches an activity in ShizukuServer.PACKAGE.
        ShizukuServer.install(app);
        Dart.idle();
        assertEquals(true, Dart.call(activity, SHIZUKU, "openManager").value);
        assertEquals(ShizukuServer.PACKAGE, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }
}
