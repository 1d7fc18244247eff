/*
 * Binder callbacks that keep the manager's shared service field in step with the privileged
 * service process. On connect the raw binder is wrapped as the service interface, stored on the
 * manager, and the status becomes Ready, or Error when wrapping gives null. On disconnect the
 * field is cleared and the manager's full status check runs again.
 */
package com.ralvaro.gamegraphics.shizuku;

import app.shizuku.StatusHolder;

import app.shizuku.PermissionResult;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public final class PrivilegedServiceConnection implements ServiceConnection {
    public final ShizukuManager manager;

    public PrivilegedServiceConnection(ShizukuManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // asInterface returns null for a null binder, which takes the Error branch below.
        IPrivilegedService iface = IPrivilegedService.Stub.asInterface(binder);
        this.manager.service = iface;
        StatusHolder status = this.manager.state;
        if (iface != null) {
            status.setStatus(PermissionResult.Ready, null);
        } else {
            status.setStatus(PermissionResult.Error, "无法连接 Shizuku 特权服务");
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.manager.service = null;
        // Re-checking status picks the next state: not installed, not running, permission
        // required, or a fresh bind when permission is still granted.
        this.manager.checkStatus();
    }
}
