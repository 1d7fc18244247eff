// Stand-in for the Shizuku server (moe.shizuku.privileged.api's privileged process), which is a
// host app and not served. It answers what the app's calls need through the served
// moe.shizuku.server.IShizukuService interface. Test class path only.
package shizukuserver;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

import moe.shizuku.manager.receiver.ShizukuReceiver;
import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuService;
import moe.shizuku.server.IShizukuServiceConnection;
import rikka.shizuku.Shizuku;
import rikka.shizuku.ShizukuApiConstants;

public final class ShizukuServer extends IShizukuService.Stub {
    public static final String PACKAGE = "moe.shizuku.privileged.api";
    /** The uid of the installed Shizuku package; its receiver hands the binder out under it. */
    public static final int UID = 10321;

    private final Context context;
    private IShizukuApplication application;
    /** Whether the app holds the Shizuku permission; false until granted through a request. */
    public boolean granted;
    /** The request code of a permission request waiting for the user's answer, or null. */
    public Integer pendingRequest;
    /** The running user services, by class name. */
    public final Map<String, IBinder> userServices = new HashMap<>();

    private ShizukuServer(Context context) {
        this.context = context;
    }

    /**
     * Installs the Shizuku package (with its launcher activity) under {@link #UID}, starts the
     * server, registers the manager's binder-request receiver and announces the package as the
     * system does.
     */
    public static ShizukuServer install(Context context) {
        // A new device: the API keeps no binder of an earlier run.
        Shizuku.onBinderReceived(null, context.getPackageName());
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.uid = UID;
        shadowOf(context.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(PACKAGE, "moe.shizuku.manager.MainActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, main);
        ShizukuServer server = new ShizukuServer(context);
        context.registerReceiver(new ShizukuReceiver(server),
                new IntentFilter("rikka.shizuku.intent.action.REQUEST_BINDER"), Context.RECEIVER_EXPORTED);
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PACKAGE)));
        return server;
    }

    /** Removes the Shizuku package and announces it as the system does. */
    public static void uninstall(Context context) {
        shadowOf(context.getPackageManager()).deletePackage(PACKAGE);
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + PACKAGE)));
    }

    /** The user's answer to the pending permission request, sent back to the app. */
    public void answerPermission(boolean allowed) throws RemoteException {
        int requestCode = pendingRequest;
        pendingRequest = null;
        granted = allowed;
        Bundle reply = new Bundle();
        reply.putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, allowed);
        application.dispatchRequestPermissionResult(requestCode, reply);
    }

    @Override
    public void attachApplication(IShizukuApplication application, Bundle args) throws RemoteException {
        this.application = application;
        Bundle reply = new Bundle();
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, getUid());
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, ShizukuApiConstants.SERVER_VERSION);
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_PATCH_VERSION, ShizukuApiConstants.SERVER_PATCH_VERSION);
        reply.putString(ShizukuApiConstants.BIND_APPLICATION_SERVER_SECONTEXT, "u:r:shell:s0");
        reply.putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, granted);
        reply.putBoolean(ShizukuApiConstants.BIND_APPLICATION_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE, false);
        application.bindApplication(reply);
    }

    @Override
    public int getVersion() {
        return ShizukuApiConstants.SERVER_VERSION;
    }

    /** The server runs as the shell user, as when started through adb. */
    @Override
    public int getUid() {
        return Process.SHELL_UID;
    }

    @Override
    public int checkPermission(String permission) {
        return PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean checkSelfPermission() {
        return granted;
    }

    /** Already granted: answered at once; otherwise it waits for {@link #answerPermission}. */
    @Override
    public void requestPermission(int requestCode) throws RemoteException {
        pendingRequest = requestCode;
        if (granted) answerPermission(true);
    }

    @Override
    public boolean shouldShowRequestPermissionRationale() {
        return false;
    }

    /** Starts the service class named in the options in this process and hands its binder on. */
    @Override
    public int addUserService(IShizukuServiceConnection connection, Bundle options) throws RemoteException {
        if (!granted) throw new SecurityException("Permission Denial: Shizuku permission not granted");
        ComponentName component = options.getParcelable(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT);
        IBinder service = userServices.get(component.getClassName());
        if (service == null) {
            try {
                Class<?> type = Class.forName(component.getClassName());
                try {
                    service = (IBinder) type.getConstructor(Context.class).newInstance(context);
                } catch (NoSuchMethodException e) {
                    service = (IBinder) type.getConstructor().newInstance();
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            userServices.put(component.getClassName(), service);
        }
        connection.connected(service);
        return 0;
    }

    @Override
    public int removeUserService(IShizukuServiceConnection connection, Bundle options) throws RemoteException {
        ComponentName component = options.getParcelable(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT);
        if (userServices.remove(component.getClassName()) != null) connection.died();
        return 0;
    }

    @Override
    public IRemoteProcess newProcess(String[] cmd, String[] env, String dir) {
        throw new UnsupportedOperationException("newProcess");
    }

    @Override
    public String getSELinuxContext() {
        return "u:r:shell:s0";
    }

    @Override
    public String getSystemProperty(String name, String defaultValue) {
        return defaultValue;
    }

    @Override
    public void setSystemProperty(String name, String value) {
        throw new UnsupportedOperationException("setSystemProperty");
    }

    @Override
    public void exit() {
    }

    @Override
    public void attachUserService(IBinder binder, Bundle options) {
    }

    @Override
    public void dispatchPackageChanged(Intent intent) {
    }

    @Override
    public boolean isHidden(int uid) {
        return false;
    }

    @Override
    public void dispatchPermissionConfirmationResult(int requestUid, int requestPid, int requestCode, Bundle data) {
    }

    @Override
    public int getFlagsForUid(int uid, int mask) {
        return 0;
    }

    @Override
    public void updateFlagsForUid(int uid, int mask, int value) {
    }
}
