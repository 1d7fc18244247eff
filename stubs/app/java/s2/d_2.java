// Stand-in for webview_flutter_android's AndroidWebkitLibraryPigeonInstanceManager (the plugin is
// not served): keeps the instances Dart created, by identifier.
package s2;

import java.util.HashMap;
import java.util.Map;

public final class d_2 {
    private final Map<Long, Object> instances = new HashMap<>();

    /** addDartCreatedInstance: an identifier may be taken only once. */
    public void a(long identifier, Object instance) {
        if (identifier < 0) throw new IllegalArgumentException("Identifier must be >= 0: " + identifier);
        if (instances.containsKey(identifier)) {
            throw new IllegalArgumentException("Identifier has already been added: " + identifier);
        }
        instances.put(identifier, instance);
    }
}
