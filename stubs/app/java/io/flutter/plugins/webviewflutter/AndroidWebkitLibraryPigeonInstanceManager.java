// Stand-in for webview_flutter_android's AndroidWebkitLibraryPigeonInstanceManager (the plugin is
// not served): keeps the instances Dart created, by identifier.
package io.flutter.plugins.webviewflutter;

import java.util.HashMap;
import java.util.Map;

public final class AndroidWebkitLibraryPigeonInstanceManager {
    private final Map<Long, Object> instances = new HashMap<>();

    /** An identifier may be taken only once. */
    public void addDartCreatedInstance(Object instance, long identifier) {
        if (identifier < 0) throw new IllegalArgumentException("Identifier must be >= 0: " + identifier);
        if (instances.containsKey(identifier)) {
            throw new IllegalArgumentException("Identifier has already been added: " + identifier);
        }
        instances.put(identifier, instance);
    }
}
