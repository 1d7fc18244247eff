// Stand-in for webview_flutter_android's pigeon wrapError (the plugin is not served): an error reply
// is [code, message, details].
package P0;

import android.util.Log;

import java.util.Arrays;
import java.util.List;

import s2.a_2;

public final class b_2 {
    private b_2() {}

    public static List<Object> G(Throwable error) {
        if (error instanceof a_2) {
            a_2 pigeonError = (a_2) error;
            return Arrays.asList(pigeonError.code, pigeonError.getMessage(), pigeonError.details);
        }
        return Arrays.asList(error.getClass().getSimpleName(), error.toString(),
                "Cause: " + error.getCause() + ", Stacktrace: " + Log.getStackTraceString(error));
    }
}
