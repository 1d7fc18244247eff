// Stand-in for webview_flutter_android's pigeon wrapResult (the plugin is not served): a success
// reply is the one-element list of the result.
package k1;

import java.util.ArrayList;
import java.util.List;

public final class b_2 {
    private b_2() {}

    public static List<Object> q(Object result) {
        List<Object> wrapped = new ArrayList<>();
        wrapped.add(result);
        return wrapped;
    }
}
