/*
 * Tracks whether the privileged service can be used and exposes file and action calls that run on
 * the IO dispatcher. checkStatus walks the steps in order: the Shizuku package must be installed,
 * the Shizuku binder alive and permission granted, and only then does bindService start the
 * service process. Each step writes its outcome to the shared StatusHolder.
 * PrivilegedServiceConnection stores the bound interface in the service field and sets Ready;
 * writeFile, readFile and runWithService hand coroutine bodies that read that field when they run,
 * so a call made before binding finishes returns an error result instead of waiting.
 */
package com.ralvaro.gamegraphics.shizuku;

import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.BuildersKt;

import app.shizuku.StatusHolder;

import kotlinx.coroutines.Dispatchers;

import app.shizuku.PermissionResult;

import app.platform.AppUtils;

import shizuku.ServiceRegistry;
import shizuku.ShizukuBinderHelper;
import shizuku.ShizukuServiceConnection;

import shizuku.ShizukuService;
import shizuku.ShizukuServiceProxy;

import shizuku.BindConfig;

import kotlin.Result.Failure;
import kotlin.Unit;

import kotlin.coroutines.Continuation;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.Map;

public final class ShizukuManager {
    public final BindConfig bindArgs;
    public final PrivilegedServiceConnection connection;
    public final ServiceLauncher binderReceivedListener;
    public final PermissionRequestHandler permissionResultListener;
    public final Context context;
    public final StatusHolder state;
    public boolean listenersRegistered;
    public IPrivilegedService service;
    public final ServiceWrapper binderDeadListener;

    public ShizukuManager(Context context, StatusHolder state) {
        this.context = context;
        this.state = state;
        // The bind configuration is built once here and reused by every bindService call.
        BindConfig bindConfig = new BindConfig(new ComponentName(context, PrivilegedService.class));
        bindConfig.daemon = false;
        bindConfig.processNameSuffix = "game_service";
        bindConfig.version = 4;
        this.bindArgs = bindConfig;
        this.connection = new PrivilegedServiceConnection(this);
        this.binderReceivedListener = new ServiceLauncher(this);
        this.binderDeadListener = new ServiceWrapper(this);
        this.permissionResultListener = new PermissionRequestHandler(this);
    }

    public final void bindService() {
        IPrivilegedService currentService = this.service;
        StatusHolder status = this.state;
        // An already bound service reports Ready at once and skips binding again.
        if (currentService != null) {
            status.setStatus(PermissionResult.Ready, null);
            return;
        }
        // Connecting is set first; Ready or Error arrives later from the connection callback, or
        // below if starting the process throws.
        status.setStatus(PermissionResult.Connecting, null);
        Object result;
        try {
            BindConfig bindConfig = this.bindArgs;
            PrivilegedServiceConnection connection = this.connection;
            // One Shizuku connection is kept per service component
            String className = bindConfig.component.getClassName();
            Map<String, ShizukuServiceConnection> connections = ServiceRegistry.connections;
            // Connections are kept in a registry keyed by the component's class name, so repeated
            // bindService calls reuse one entry instead of creating another.
            ShizukuServiceConnection serviceConnection = connections.get(className);
            if (serviceConnection == null) {
                serviceConnection = new ShizukuServiceConnection(bindConfig);
                connections.put(className, serviceConnection);
            }
            if (connection != null) {
                // The manager's connection is added as a listener so its callbacks receive the
                // binder once the process starts.
                serviceConnection.listeners.add(connection);
            }
            try {
                ShizukuService shizukuService = ShizukuBinderHelper.getService();
                Bundle bundle = BindConfig.toBundle(bindConfig);
                ((ShizukuServiceProxy) shizukuService).startProcess(serviceConnection, bundle);
            } catch (RemoteException e) {
                // The checked RemoteException is wrapped so the outer catch handles it like any
                // other failure.
                throw new RuntimeException(e);
            }
            result = Unit.INSTANCE;
        } catch (Throwable th) {
            result = AppUtils.failure(th);
        }
        Throwable exception = result instanceof Failure ? ((Failure) result).exception : null;
        if (exception != null) {
            // The exception message, which may be null, becomes the Error detail.
            status.setStatus(PermissionResult.Error, exception.getMessage());
        }
    }

    public final boolean isShizukuInstalled() {
        Object applicationInfo;
        try {
            // getApplicationInfo throws NameNotFoundException when the package is absent; that is
            // stored as a failure, which makes this method return false.
            applicationInfo = this.context.getPackageManager().getApplicationInfo("moe.shizuku.privileged.api", 0);
        } catch (Throwable th) {
            applicationInfo = AppUtils.failure(th);
        }
        return !(applicationInfo instanceof Failure);
    }

    public final void checkStatus() {
        if (!isShizukuInstalled()) {
            this.state.setStatus(PermissionResult.NotInstalled, null);
            return;
        }
        Object aliveResult;
        try {
            aliveResult = ShizukuBinderHelper.isAlive();
        } catch (Throwable th) {
            aliveResult = AppUtils.failure(th);
        }
        // A failed check counts as not running
        if (!(Boolean) (aliveResult instanceof Failure ? Boolean.FALSE : aliveResult)) {
            this.state.setStatus(PermissionResult.NotRunning, null);
            return;
        }
        Object permissionResult;
        try {
            permissionResult = ShizukuBinderHelper.checkPermission();
        } catch (Throwable th2) {
            permissionResult = AppUtils.failure(th2);
        }
        // A failed permission check counts as -1, so any value other than PERMISSION_GRANTED leads
        // to asking for permission.
        int permission = ((Number) (permissionResult instanceof Failure ? -1 : permissionResult)).intValue();
        if (permission == PackageManager.PERMISSION_GRANTED) {
            // With permission granted, binding starts, or Ready is set at once if a service is
            // already held.
            bindService();
        } else {
            this.state.setStatus(PermissionResult.PermissionRequired, null);
        }
    }

    public final Object writeFile(String path, byte[] data, Continuation<? super command.CommandResult> continuation) {
        // The coroutine body is built with a null continuation; withContext later supplies the
        // real one through create and runs it on the IO dispatcher.
        return BuildersKt.withContext(Dispatchers.getIO(), new WriteFile(this, path, data, null), continuation);
    }

    public final Object readFile(String path, Continuation<? super command.FileReadResult> continuation) {
        return BuildersKt.withContext(Dispatchers.getIO(), new ReadFile(this, path, null), continuation);
    }

    public final Object runWithService(Function1 action, Continuation<? super command.CommandResult> continuation) {
        // The action runs inside InvokeServiceAction on the IO dispatcher, with the service it
        // gets fixed at the moment the body starts.
        return BuildersKt.withContext(Dispatchers.getIO(), new InvokeServiceAction(this, action, null), continuation);
    }
}
