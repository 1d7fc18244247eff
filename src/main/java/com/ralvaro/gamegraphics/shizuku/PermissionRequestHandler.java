package com.ralvaro.gamegraphics.shizuku;

import android.content.pm.PackageManager;

import app.shizuku.PermissionResult;
import rikka.shizuku.Shizuku;

/**
 * 权限请求处理器，负责处理 Shizuku 权限请求的回调结果并更新相应的状态
 */
public final class PermissionRequestHandler implements Shizuku.OnRequestPermissionResultListener {
    private static final int PERMISSION_REQUEST_CODE = 21323;

    public final ShizukuManager manager;

    public PermissionRequestHandler(ShizukuManager manager) {
        this.manager = manager;
    }

    public void onRequestPermissionResult(int requestCode, int grantResult) {
        // Results for other request codes are ignored. 21323 must equal the code used when
        // permission was requested.
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return;
        }

        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            manager.bindService();
        } else {
            // Denial completes the pending state with no service.
            manager.state.setStatus(PermissionResult.PermissionDenied, null);
        }
    }
}
