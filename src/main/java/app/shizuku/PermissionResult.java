package app.shizuku;

/**
 * The states of the Shizuku connection, as the bridge reports them to Dart by name.
 */
public enum PermissionResult {
    NotInstalled,
    NotRunning,
    PermissionRequired,
    PermissionDenied,
    Connecting,
    Ready,
    Error
}
