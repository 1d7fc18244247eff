package com.ralvaro.gamegraphics.shizuku;

import rikka.shizuku.Shizuku;

/**
 * 持有 ServiceController 的引用。
 */
public final class ServiceWrapper implements Shizuku.OnBinderDeadListener {
    /**
     * Set once in the constructor; this class only holds the reference.
     */
    public final ShizukuManager service;

    public ServiceWrapper(ShizukuManager service) {
        this.service = service;
    }

    /** A dead Shizuku binder makes the controller recheck its status (not running). */
    @Override
    public void onBinderDead() {
        service.checkStatus();
    }
}
