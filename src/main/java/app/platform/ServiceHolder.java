package app.platform;

/**
 * Holds a single ShizukuBridge reference, fixed at construction.
 */
public final class ServiceHolder {
    public final ShizukuBridge shizukuInstaller;

    public ServiceHolder(ShizukuBridge shizukuInstaller) {
        this.shizukuInstaller = shizukuInstaller;
    }
}
