package com.ralvaro.gamegraphics.shizuku;

/**
 * Client side of the binder interface. Each method writes the interface token and then its
 * arguments in the order the service stub reads them.
 */
public final class PrivilegedServiceProxy implements IPrivilegedService {
    private static final java.lang.String DESCRIPTOR = "com.ralvaro.gamegraphics.shizuku.IPrivilegedService";

    /**
     * These codes must line up with the stub's numbering. Renumbering or reordering them sends
     * calls to the wrong method.
     */
    private static final int TRANSACTION_EXECUTE = android.os.IBinder.FIRST_CALL_TRANSACTION + 0;
    private static final int TRANSACTION_READ_FILE = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;
    private static final int TRANSACTION_WRITE_FILE = android.os.IBinder.FIRST_CALL_TRANSACTION + 2;
    private static final int TRANSACTION_DELETE_FILE = android.os.IBinder.FIRST_CALL_TRANSACTION + 3;
    private static final int TRANSACTION_INSTALL_PEACE_ELITE_REPLACEMENT = android.os.IBinder.FIRST_CALL_TRANSACTION + 4;
    private static final int TRANSACTION_RESTORE_PEACE_ELITE_ORIGINAL = android.os.IBinder.FIRST_CALL_TRANSACTION + 5;
    private static final int TRANSACTION_INSTALL_ARENA_BREAKOUT_REPLACEMENT = android.os.IBinder.FIRST_CALL_TRANSACTION + 6;
    private static final int TRANSACTION_RESTORE_ARENA_BREAKOUT_ORIGINAL = android.os.IBinder.FIRST_CALL_TRANSACTION + 7;
    private static final int TRANSACTION_DESTROY = android.os.IBinder.FIRST_CALL_TRANSACTION + 8;

    /**
     * Must be set before any call is made; a null binder makes every method throw
     * NullPointerException.
     */
    public android.os.IBinder binder;

    @Override
    public android.os.IBinder asBinder() {
        return binder;
    }

    @Override
    public java.lang.String[] execute(java.lang.String[] command) throws android.os.RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeStringArray(command);
            binder.transact(TRANSACTION_EXECUTE, data, reply, 0);
            // Rethrows an exception the remote side wrote into the reply, before any result is
            // read.
            reply.readException();
            return reply.createStringArray();
        } finally {
            // Recycling in finally returns both parcels to the pool even when transact or
            // readException throws.
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public java.lang.String[] readFile(java.lang.String path) throws android.os.RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(path);
            binder.transact(TRANSACTION_READ_FILE, data, reply, 0);
            reply.readException();
            return reply.createStringArray();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public java.lang.String[] writeFile(java.lang.String path, java.lang.String base64Content) throws android.os.RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(path);
            data.writeString(base64Content);
            binder.transact(TRANSACTION_WRITE_FILE, data, reply, 0);
            reply.readException();
            return reply.createStringArray();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public java.lang.String[] deleteFile(java.lang.String path) throws android.os.RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(path);
            binder.transact(TRANSACTION_DELETE_FILE, data, reply, 0);
            reply.readException();
            return reply.createStringArray();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public java.lang.String[] installPeaceEliteReplacement(
            java.lang.String userCustomIniBase64,
            java.lang.String enjoyReplacementBase64
    ) {
        // These methods do not declare RemoteException, so rethrow passes checked exceptions
        // through unwrapped.
        try {
            android.os.Parcel _data = android.os.Parcel.obtain();
            android.os.Parcel _reply = android.os.Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeString(userCustomIniBase64);
                _data.writeString(enjoyReplacementBase64);

                binder.transact(TRANSACTION_INSTALL_PEACE_ELITE_REPLACEMENT, _data, _reply, 0);
                _reply.readException();
                return _reply.createStringArray();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        } catch (java.lang.Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public java.lang.String[] restorePeaceEliteOriginal() {
        try {
            android.os.Parcel _data = android.os.Parcel.obtain();
            android.os.Parcel _reply = android.os.Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                binder.transact(TRANSACTION_RESTORE_PEACE_ELITE_ORIGINAL, _data, _reply, 0);
                _reply.readException();
                return _reply.createStringArray();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        } catch (java.lang.Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public java.lang.String[] installArenaBreakoutReplacement(
            java.lang.String engineIniBase64,
            java.lang.String gameUserSettingsBase64,
            java.lang.String userDefineConfigBase64
    ) {
        try {
            android.os.Parcel _data = android.os.Parcel.obtain();
            android.os.Parcel _reply = android.os.Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeString(engineIniBase64);
                _data.writeString(gameUserSettingsBase64);
                _data.writeString(userDefineConfigBase64);

                binder.transact(TRANSACTION_INSTALL_ARENA_BREAKOUT_REPLACEMENT, _data, _reply, 0);
                _reply.readException();
                return _reply.createStringArray();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        } catch (java.lang.Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public java.lang.String[] restoreArenaBreakoutOriginal() {
        try {
            android.os.Parcel _data = android.os.Parcel.obtain();
            android.os.Parcel _reply = android.os.Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                binder.transact(TRANSACTION_RESTORE_ARENA_BREAKOUT_ORIGINAL, _data, _reply, 0);
                _reply.readException();
                return _reply.createStringArray();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        } catch (java.lang.Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public void destroy() throws android.os.RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            binder.transact(TRANSACTION_DESTROY, data, reply, 0);
            // destroy reads no result; only a remote exception is surfaced.
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * The cast to T is erased, so any Throwable is thrown as-is. The RuntimeException return type
     * only lets callers write "throw"; it never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
