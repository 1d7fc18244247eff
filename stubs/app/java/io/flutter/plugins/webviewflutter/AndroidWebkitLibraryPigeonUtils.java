// Stand-in for webview_flutter_android's AndroidWebkitLibraryPigeonUtils (the plugin is not
// served): a success reply is the one-element list of the result, an error reply is
// [code, message, details].
package io.flutter.plugins.webviewflutter;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AndroidWebkitLibraryPigeonUtils {
    private AndroidWebkitLibraryPigeonUtils() {}

    public static List<Object> wrapResult(Object result) {
        List<Object> wrapped = new ArrayList<>();
        wrapped.add(result);
        return wrapped;
    }

    public static List<Object> wrapError(Throwable error) {
        if (error instanceof AndroidWebKitError) {
            AndroidWebKitError pigeonError = (AndroidWebKitError) error;
            return Arrays.asList(pigeonError.code, pigeonError.getMessage(), pigeonError.details);
        }
        return Arrays.asList(error.getClass().getSimpleName(), error.toString(),
                "Cause: " + error.getCause() + ", Stacktrace: " + Log.getStackTraceString(error));
    }
}
