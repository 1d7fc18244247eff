package com.ralvaro.gamegraphics.shizuku;

/**
 * 持有 ServiceController 的引用。
 */
public final class ServiceWrapper {
    /**
     * Set once in the constructor; this class only holds the reference.
     */
    public final ServiceController service;

    public ServiceWrapper(ServiceController service) {
        this.service = service;
    }
}
