package com.ralvaro.gamegraphics.shizuku;

import rikka.shizuku.Shizuku;

/**
 * 触发 ServiceController 重新检查服务状态。
 */
public final class ServiceLauncher implements Shizuku.OnBinderReceivedListener {
    public final ShizukuManager service;

    public ServiceLauncher(ShizukuManager service) {
        this.service = service;
    }

    /**
     * This only asks the controller to recheck its status; nothing is stopped here.
     */
    public void stop() {
        service.checkStatus();
    }

    /** A received Shizuku binder makes the controller recheck its status. */
    @Override
    public void onBinderReceived() {
        stop();
    }
}
