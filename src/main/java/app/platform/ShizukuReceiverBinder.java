/*
 * The binder sent to the Shizuku manager in the request broadcast. On transaction code 1 from the
 * uid recorded at request time, it reads the binder supplied in the parcel and posts a
 * BinderCheckTask tagged with its attempt id. Other codes go to the default Binder handling. Calls
 * from any other uid are refused with false.
 */
package app.platform;

import android.content.pm.ApplicationInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import kotlin.Result;
import kotlin.jvm.internal.Intrinsics;

public final class ShizukuReceiverBinder extends Binder {
    public final ApplicationInfo applicationInfo;
    public final ShizukuBinderConnector connector;
    public final int attemptId;

    public ShizukuReceiverBinder(ApplicationInfo applicationInfo, ShizukuBinderConnector connector, int attemptId) {
        this.applicationInfo = applicationInfo;
        this.connector = connector;
        this.attemptId = attemptId;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        Intrinsics.checkNotNullParameter(data, "data");
        if (code != 1) {
            return super.onTransact(code, data, reply, flags);
        }
        // getCallingUid is only meaningful inside the transaction, so it is read here rather than
        // in the posted task.
        int uid = Binder.getCallingUid();
        ApplicationInfo appInfo = this.applicationInfo;
        if (uid != appInfo.uid) {
            return false;
        }
        Object binder;
        try {
            binder = data.readStrongBinder();
        } catch (Throwable e) {
            binder = AppUtils.failure(e);
        }
        // If reading fails, the binder is null and BinderCheckTask then does nothing.
        IBinder receivedBinder = (IBinder) (binder instanceof Result.Failure ? null : binder);
        final ShizukuBinderConnector connector = this.connector;
        // Posting moves the check from the binder thread onto the connector's main-looper handler.
        connector.handler.post(new BinderCheckTask(
                connector,
                this.attemptId,
                this,
                receivedBinder,
                appInfo
        ));
        // Returns true even when the received binder is null.
        return true;
    }
}
