/*
 * Binder interface for a service that runs commands, reads, writes and deletes files, and installs
 * or restores configuration files. Stub sits on the receiving side: onTransact checks the
 * interface token, reads the arguments for the transaction code from the Parcel in a fixed order,
 * calls the matching method and writes a string array back. asInterface hands a caller either the
 * local Stub, when it shares the process, or a PrivilegedServiceProxy wrapping the remote binder.
 */
package com.ralvaro.gamegraphics.shizuku;

import android.os.IInterface;
import android.os.RemoteException;

public interface IPrivilegedService extends IInterface {

    /**
     * Both sides must use this exact token. It is enforced on each call code and returned for
     * INTERFACE_TRANSACTION.
     */
    String DESCRIPTOR = "com.ralvaro.gamegraphics.shizuku.IPrivilegedService";

    String[] execute(String[] command) throws RemoteException;

    String[] readFile(String path) throws RemoteException;

    String[] writeFile(String path, String content) throws RemoteException;

    String[] deleteFile(String path) throws RemoteException;

    /**
     * These four methods declare no RemoteException, so an implementation of them cannot throw
     * that checked exception.
     */
    String[] installPeaceEliteReplacement(String userCustomIniBase64, String enjoyReplacementBase64);

    String[] restorePeaceEliteOriginal();

    String[] installArenaBreakoutReplacement(String engineIniBase64, String gameUserSettingsBase64, String userDefineConfigBase64);

    String[] restoreArenaBreakoutOriginal();

    void destroy() throws RemoteException;

    abstract class Stub extends android.os.Binder implements com.ralvaro.gamegraphics.shizuku.IPrivilegedService {
        /**
         * The caller must send the same code for each method. Renumbering a code sends calls to
         * the wrong method.
         */
        static final int TRANSACTION_execute = 1;
        static final int TRANSACTION_readFile = 2;
        static final int TRANSACTION_writeFile = 3;
        static final int TRANSACTION_deleteFile = 4;
        static final int TRANSACTION_installPeaceEliteReplacement = 5;
        static final int TRANSACTION_restorePeaceEliteOriginal = 6;
        static final int TRANSACTION_installArenaBreakoutReplacement = 7;
        static final int TRANSACTION_restoreArenaBreakoutOriginal = 8;
        static final int TRANSACTION_destroy = 9;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // finds it within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static com.ralvaro.gamegraphics.shizuku.IPrivilegedService asInterface(android.os.IBinder obj) {
            if (obj == null) return null;
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // In the same process the Stub itself is returned, and calls on it go straight to the
            // methods without a Parcel.
            if (iin != null && iin instanceof com.ralvaro.gamegraphics.shizuku.IPrivilegedService) {
                return (com.ralvaro.gamegraphics.shizuku.IPrivilegedService) iin;
            }
            // Otherwise the caller gets a proxy that holds the remote binder.
            com.ralvaro.gamegraphics.shizuku.PrivilegedServiceProxy proxy = new com.ralvaro.gamegraphics.shizuku.PrivilegedServiceProxy();
            proxy.binder = obj;
            return proxy;
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            // Codes up to 0xffffff (IBinder.LAST_CALL_TRANSACTION) must carry the token, and
            // enforceInterface throws SecurityException on a mismatch. System codes such as
            // INTERFACE_TRANSACTION lie above that range and are not checked.
            if (code >= TRANSACTION_execute && code <= 0xffffff) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Lets a caller ask which interface this binder implements.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_execute: {
                    // createStringArray returns null if the caller wrote a null array.
                    java.lang.String[] command = data.createStringArray();
                    java.lang.String[] _result = this.execute(command);
                    // The exception header is written before the result because the caller reads
                    // it first.
                    reply.writeNoException();
                    reply.writeStringArray(_result);
                    return true;
                }
                case TRANSACTION_readFile: {
                    java.lang.String path = data.readString();
                    java.lang.String[] _result = this.readFile(path);
                    reply.writeNoException();
                    reply.writeStringArray(_result);
                    return true;
                }
                case TRANSACTION_writeFile: {
                    // The path is read before the content, and the caller must write them in that
                    // order.
                    java.lang.String path = data.readString();
                    java.lang.String content = data.readString();
                    java.lang.String[] _result = this.writeFile(path, content);
                    reply.writeNoException();
                    reply.writeStringArray(_result);
                    return true;
                }
                case TRANSACTION_deleteFile: {
                    java.lang.String path = data.readString();
                    java.lang.String[] _result = this.deleteFile(path);
                    reply.writeNoException();
                    reply.writeStringArray(_result);
                    return true;
                }
                case TRANSACTION_installPeaceEliteReplacement: {
                    // Two strings are read in order, UserCustom.ini first and then EnjoyCJZC.ini.
                    // Swapping them on either side silently installs the wrong files.
                    java.lang.String userCustomIniBase64 = data.readString();
                    java.lang.String enjoyReplacementBase64 = data.readString();
                    java.lang.String[] _result = this.installPeaceEliteReplacement(userCustomIniBase64, enjoyReplacementBase64);
                    reply.writeNoException();
                    reply.writeStringArray(_result);
                    return true;
                }
                case TRANSACTION_restorePeaceEliteOriginal: {
                    // This call takes no arguments, so nothing is read from data.
                    java.lang.String[] _result = this.restorePeaceEliteOriginal();
                    reply.writeNoException();
                    reply.writeStringArray(_result);
                    return true;
                }
                case TRANSACTION_installArenaBreakoutReplacement: {
                    // The three strings are read in this order: engine, game user settings, then
                    // user define. Writing them in another order silently mixes up the files.
                    java.lang.String engineIniBase64 = data.readString();
                    java.lang.String gameUserSettingsBase64 = data.readString();
                    java.lang.String userDefineConfigBase64 = data.readString();
                    java.lang.String[] _result = this.installArenaBreakoutReplacement(engineIniBase64, gameUserSettingsBase64, userDefineConfigBase64);
                    reply.writeNoException();
                    reply.writeStringArray(_result);
                    return true;
                }
                case TRANSACTION_restoreArenaBreakoutOriginal: {
                    java.lang.String[] _result = this.restoreArenaBreakoutOriginal();
                    reply.writeNoException();
                    reply.writeStringArray(_result);
                    return true;
                }
                case TRANSACTION_destroy: {
                    this.destroy();
                    // destroy returns nothing, so the reply carries only the exception header.
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Unknown codes go to Binder, which handles its own system codes and returns
                    // false for the rest.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
    }
}
