// Stand-in for webview_flutter_android's handling of a failed pigeon_newInstance reply (the plugin
// is not served): the failure is logged.
package q;

import android.util.Log;

import io.flutter.plugins.webviewflutter.AndroidWebKitError;
import io.flutter.plugins.webviewflutter.AndroidWebkitLibraryPigeonProxyApiRegistrar;

public final class a_2 {
    private a_2() {}

    /** Logs the error that Dart answered for a new proxy instance of className. */
    public static void logNewInstanceFailure(Throwable error, String className, AndroidWebkitLibraryPigeonProxyApiRegistrar registrar) {
        String code = error instanceof AndroidWebKitError ? ((AndroidWebKitError) error).code : error.getClass().getSimpleName();
        Log.e("PigeonProxyApiRegistrar", "Failed to create new Dart proxy instance of " + className + ": "
                + code + ", " + error.getMessage());
    }

    /** The channel could not be reached: logs the error made of code, message and details. */
    public static void logChannelError(String code, String message, String details, String className, AndroidWebkitLibraryPigeonProxyApiRegistrar registrar) {
        logNewInstanceFailure(new AndroidWebKitError(code, message, details), className, registrar);
    }
}
