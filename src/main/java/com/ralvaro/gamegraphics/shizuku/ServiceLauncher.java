package com.ralvaro.gamegraphics.shizuku;

/**
 * 触发 ServiceController 重新检查服务状态。
 */
public final class ServiceLauncher {
    public final ServiceController service;

    public ServiceLauncher(ServiceController service) {
        this.service = service;
    }

    /**
     * This only asks the controller to recheck its status; nothing is stopped here.
     */
    public void stop() {
        service.checkStatus();
    }
}
