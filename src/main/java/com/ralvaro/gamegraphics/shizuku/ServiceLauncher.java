package com.ralvaro.gamegraphics.shizuku;

import rikka.shizuku.Shizuku;

/**
 * 触发 ShizukuManager 重新检查服务状态。
 */
public final class ServiceLauncher implements Shizuku.OnBinderReceivedListener {
    public final ShizukuManager manager;

    public ServiceLauncher(ShizukuManager manager) {
        this.manager = manager;
    }

    /**
     * Asks the manager to recheck its status.
     */
    public void recheckStatus() {
        manager.checkStatus();
    }

    /** A received Shizuku binder makes the manager recheck its status. */
    @Override
    public void onBinderReceived() {
        recheckStatus();
    }
}
