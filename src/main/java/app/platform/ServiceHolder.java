package app.platform;

import app.shizuku.StatusHolder;

/**
 * Holds a single ShizukuBridge reference, fixed at construction.
 */
public final class ServiceHolder implements StatusHolder.Listener {
    public final ShizukuBridge shizukuInstaller;

    public ServiceHolder(ShizukuBridge shizukuInstaller) {
        this.shizukuInstaller = shizukuInstaller;
    }

    /** Sends the bridge's status on the main thread and lets it ask for permission when needed. */
    @Override
    public void onStatusChanged(StatusHolder state) {
        shizukuInstaller.activity.runOnUiThread(() -> {
            shizukuInstaller.sendStatus();
            shizukuInstaller.requestPermissionIfNeeded();
        });
    }
}
