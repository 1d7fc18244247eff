package shizuku;

import java.util.HashMap;
import java.util.Map;

/**
 * The Shizuku service connections, one per user-service class name.
 */
public final class ServiceRegistry {
    public static final Map<String, ShizukuServiceConnection> connections = new HashMap<>();

    private ServiceRegistry() {
    }
}
