// Stand-in for webview_flutter_android's handling of a failed pigeon_newInstance reply (the plugin
// is not served): the failure is logged.
package q;

import android.util.Log;

import s2.ProxyApiRegistrar;

public final class a_2 {
    private a_2() {}

    /** Logs the error that Dart answered for a new proxy instance of className. */
    public static void e(Throwable error, String className, ProxyApiRegistrar registrar) {
        String code = error instanceof s2.a_2 ? ((s2.a_2) error).code : error.getClass().getSimpleName();
        Log.e("PigeonProxyApiRegistrar", "Failed to create new Dart proxy instance of " + className + ": "
                + code + ", " + error.getMessage());
    }

    /** The channel could not be reached: logs the error made of code, message and details. */
    public static void d(String code, String message, String details, String className, ProxyApiRegistrar registrar) {
        e(new s2.a_2(code, message, details), className, registrar);
    }
}
