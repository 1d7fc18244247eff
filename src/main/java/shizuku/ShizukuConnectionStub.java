/*
 * The server-side stub for the IShizukuServiceConnection interface. INTERFACE_TRANSACTION replies
 * with the descriptor. Code 1 reads the service binder, posts connected to
 * ShizukuServiceConnection.handler and links the binder's death to died. Code 2 sets the dead flag
 * and posts died once. Other codes go to Binder. Every concrete subclass must be a
 * ShizukuServiceConnection, because both codes cast this to that type.
 */
package shizuku;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;


/**
 * IShizukuServiceConnection 的 Binder 存根，回调转交给 ShizukuServiceConnection 处理
 */
public abstract class ShizukuConnectionStub extends Binder implements IInterface {
    /**
     * Returns itself, so writing this object to a parcel sends the stub.
     */
    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == INTERFACE_TRANSACTION) {
            // Lets a caller confirm which interface the binder implements.
            reply.writeString("moe.shizuku.server.IShizukuServiceConnection");
            return true;
        }
        switch (code) {
            case 1:
                // Throws SecurityException when the parcel's interface token does not match.
                data.enforceInterface("moe.shizuku.server.IShizukuServiceConnection");
                IBinder binder = data.readStrongBinder();
                // The cast requires every concrete subclass of this stub to be a ShizukuServiceConnection.
                ShizukuServiceConnection serviceConnection = (ShizukuServiceConnection) this;
                ShizukuServiceConnection.handler.post(() -> serviceConnection.connected(binder));
                try {
                    // The death recipient calls died on a binder thread, not through the handler.
                    binder.linkToDeath(serviceConnection::died, 0);
                } catch (RemoteException e) {
                    // 对端已死亡时忽略
                }
                break;
            case 2:
                data.enforceInterface("moe.shizuku.server.IShizukuServiceConnection");
                ShizukuServiceConnection serviceConnection2 = (ShizukuServiceConnection) this;
                // The dead flag makes code 2 act once; later calls do nothing while it stays true.
                if (!serviceConnection2.dead) {
                    serviceConnection2.dead = true;
                    ShizukuServiceConnection.handler.post(serviceConnection2::died);
                }
                break;
            default:
                return super.onTransact(code, data, reply, flags);
        }
        // Codes 1 and 2 report the transaction as handled.
        return true;
    }
}
