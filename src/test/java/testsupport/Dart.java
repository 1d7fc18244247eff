/*
 * Test helper that plays the Dart side of MainActivity's channels through the engine's
 * DartExecutor. call and listen throw AssertionError when the channel has no handler, then drain
 * the main looper so work the handler posted there has run before the caller reads the Reply or
 * Events it filled; consent stores the privacy flag that MainApplication reads in onCreate.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renbera.jqhzjsq.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Plays the Dart side of the app's channels in tests, through the Flutter stand-in. */
public final class Dart {
    private Dart() {}

    /** One answer of a method call: success value, error code/message/details, or notImplemented. */
    public static final class Reply implements MethodChannel.Result {
        /**
         * Counts every answer of any kind; more than one means the handler replied twice.
         */
        public int count;
        public Object value;
        public String code;
        public String message;
        public Object details;
        public boolean notImplemented;

        @Override public void success(Object result) { count++; value = result; }
        @Override public void error(String errorCode, String errorMessage, Object errorDetails) {
            count++; code = errorCode; message = errorMessage; details = errorDetails;
        }
        @Override public void notImplemented() { count++; notImplemented = true; }
    }

    /** Events received on an event channel, in order. */
    public static final class Events implements EventChannel.EventSink {
        public final List<Object> events = new ArrayList<>();

        @Override public void success(Object event) { events.add(event); }
        /**
         * An error is kept as its code alone, in the same list as events.
         */
        @Override public void error(String errorCode, String errorMessage, Object errorDetails) { events.add(errorCode); }
        @Override public void endOfStream() {}
    }

    /**
     * Builds MainActivity directly, skipping the splash, and runs it through setup.
     */
    public static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static DartExecutor dart(MainActivity activity) {
        return activity.getFlutterEngine().getDartExecutor();
    }

    /** Calls a method as Dart would, then runs the main looper's due work. */
    public static Reply call(MainActivity activity, String channel, String method, Object... keyValues) {
        Map<String, Object> args = new HashMap<>();
        // Arguments are key, value pairs: ("a", 1, "b") gives {a=1}; a trailing key without value
        // is dropped and a non-String key throws ClassCastException.
        for (int i = 0; i + 1 < keyValues.length; i += 2) args.put((String) keyValues[i], keyValues[i + 1]);
        Reply reply = new Reply();
        if (!dart(activity).invokeMethod(channel, method, args, reply)) throw new AssertionError("no handler on " + channel);
        idle();
        return reply;
    }

    public static Events listen(MainActivity activity, String channel) {
        Events events = new Events();
        if (!dart(activity).listen(channel, null, events)) throw new AssertionError("no stream handler on " + channel);
        idle();
        return events;
    }

    public static void idle() {
        // Runs only tasks already due; delayed posts wait until the clock is moved on, as
        // AppStart.launch does with idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void consent(MainActivity activity, boolean agreed) {
        activity.getSharedPreferences("FlutterSharedPreferences", 0).edit()
                .putBoolean("flutter.privacy_consent_agreed", agreed).commit();
    }
}
