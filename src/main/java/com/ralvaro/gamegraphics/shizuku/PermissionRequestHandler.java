package com.ralvaro.gamegraphics.shizuku;

import android.content.pm.PackageManager;

import status.PermissionResult;

/**
 * 权限请求处理器，负责处理 Shizuku 权限请求的回调结果并更新相应的状态
 */
public final class PermissionRequestHandler {
    private static final int PERMISSION_REQUEST_CODE = 21323;

    public final ServiceController service;

    public PermissionRequestHandler(ServiceController service) {
        this.service = service;
    }

    public void onRequestPermissionResult(int requestCode, int grantResult) {
        // Results for other request codes are ignored. 21323 must equal the code used when
        // permission was requested.
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return;
        }

        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            service.bindService();
        } else {
            // Denial completes the pending state with no service.
            service.state.complete(PermissionResult.PermissionDenied, null);
        }
    }
}
