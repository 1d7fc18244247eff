package shizuku;

import rikka.shizuku.Shizuku;

/**
 * Calls on the Shizuku binder that the app received.
 */
public final class ShizukuBinderHelper {
    private ShizukuBinderHelper() {
    }

    public static ShizukuService getService() {
        ShizukuServiceProxy proxy = new ShizukuServiceProxy();
        proxy.binder = Shizuku.getBinder();
        return proxy;
    }

    public static boolean isAlive() {
        return Shizuku.pingBinder();
    }

    /** 0 (PERMISSION_GRANTED) when this app holds the Shizuku permission. */
    public static int checkPermission() {
        return Shizuku.checkSelfPermission();
    }
}
