/*
 * The client-side proxy for IShizukuService over a raw binder. Each call obtains two parcels and
 * writes the interface token and arguments. It then transacts with a fixed code, rethrows any
 * remote exception through readException, reads the reply and recycles both parcels. The binder
 * field must be set before any call.
 */
package shizuku;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;


/**
 * IShizukuService 的 Binder 代理
 */
public final class ShizukuServiceProxy implements ShizukuService {
    /**
     * Null until assigned; any call made before then throws NullPointerException.
     */
    public IBinder binder;

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    /**
     * These codes must equal the transaction numbers the service side uses.
     */
    private static final int TRANSACTION_exit = 15;
    private static final int TRANSACTION_isRunning = 16;
    private static final int TRANSACTION_startProcess = 12;
    private static final int TRANSACTION_startProcessForUser = 13;

    public final boolean isRunning() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("moe.shizuku.server.IShizukuService");
            binder.transact(TRANSACTION_isRunning, data, reply, 0);
            reply.readException();
            // Any non-zero int reads as true.
            return reply.readInt() != 0;
        } finally {
            // Both parcels are recycled in finally, even when transact or readException throws.
            reply.recycle();
            data.recycle();
        }
    }

    public final int startProcess(ShizukuServiceConnection serviceConnection, Bundle args) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("moe.shizuku.server.IShizukuService");
            data.writeStrongBinder(serviceConnection);
            // A 1 before the bundle marks a non-null Parcelable, following the AIDL convention.
            data.writeInt(1);
            args.writeToParcel(data, 0);
            binder.transact(TRANSACTION_startProcess, data, reply, 0);
            reply.readException();
            // Returns the int the service wrote after the reply header.
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Same layout as startProcess; only the transaction code differs.
     */
    public final int startProcessForUser(ShizukuServiceConnection serviceConnection, Bundle args) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("moe.shizuku.server.IShizukuService");
            data.writeStrongBinder(serviceConnection);
            data.writeInt(1);
            args.writeToParcel(data, 0);
            binder.transact(TRANSACTION_startProcessForUser, data, reply, 0);
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public final void exit() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("moe.shizuku.server.IShizukuService");
            data.writeInt(21323);
            binder.transact(TRANSACTION_exit, data, reply, 0);
            // Only checked for a remote exception; exit returns nothing.
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
