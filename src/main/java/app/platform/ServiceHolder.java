package app.platform;

import app.shizuku.StatusHolder;

/**
 * Tells the ShizukuBridge, fixed at construction, of each status change of its ShizukuBinder.
 */
public final class ServiceHolder implements StatusHolder.Listener {
    public final ShizukuBridge bridge;

    public ServiceHolder(ShizukuBridge bridge) {
        this.bridge = bridge;
    }

    /** Sends the bridge's status on the main thread and lets it ask for permission when needed. */
    @Override
    public void onStatusChanged(StatusHolder state) {
        bridge.activity.runOnUiThread(() -> {
            bridge.sendStatus();
            bridge.requestPermissionIfNeeded();
        });
    }
}
