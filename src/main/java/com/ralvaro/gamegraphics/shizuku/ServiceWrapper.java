package com.ralvaro.gamegraphics.shizuku;

import rikka.shizuku.Shizuku;

/**
 * 持有 ShizukuManager 的引用。
 */
public final class ServiceWrapper implements Shizuku.OnBinderDeadListener {
    /**
     * Set once in the constructor; this class only holds the reference.
     */
    public final ShizukuManager manager;

    public ServiceWrapper(ShizukuManager manager) {
        this.manager = manager;
    }

    /** A dead Shizuku binder makes the manager recheck its status (not running). */
    @Override
    public void onBinderDead() {
        manager.checkStatus();
    }
}
