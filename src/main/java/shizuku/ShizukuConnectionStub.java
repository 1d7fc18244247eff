package shizuku;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import h3.g_2;
import h3.h;

/**
 * IShizukuServiceConnection 的 Binder 存根，回调转交给 h3.h 处理
 */
public abstract class ShizukuConnectionStub extends Binder implements IInterface {
    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Answers the interface query with the descriptor, so callers can check which interface
        // this binder serves.
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString("moe.shizuku.server.IShizukuServiceConnection");
            return true;
        }
        switch (code) {
            case 1:
                data.enforceInterface("moe.shizuku.server.IShizukuServiceConnection");
                IBinder binder = data.readStrongBinder();
                // The cast requires every concrete subclass of this stub to be an h.
                h serviceConnection = (h) this;
                h.d.post(new C.n_2(serviceConnection, 10, binder));
                try {
                    // A RemoteException here means the delivered binder is already dead; it is
                    // ignored, and the post above has already been made.
                    binder.linkToDeath(new g_2(serviceConnection), 0);
                } catch (RemoteException e) {
                    // 对端已死亡时忽略
                }
                break;
            case 2:
                data.enforceInterface("moe.shizuku.server.IShizukuServiceConnection");
                h serviceConnection2 = (h) this;
                // Flag c makes code 2 act once; later calls do nothing while c stays true.
                if (!serviceConnection2.c) {
                    serviceConnection2.c = true;
                    h.d.post(new D1.b_2(18, serviceConnection2));
                }
                break;
            default:
                return super.onTransact(code, data, reply, flags);
        }
        return true;
    }
}
