// Stand-in for the Shizuku manager app's ShizukuReceiver (the app is a host, not served): it answers
// the REQUEST_BINDER broadcast by handing the server's binder to the binder found in the intent's
// "data" bundle, under the Shizuku package's uid. Test class path only.
package moe.shizuku.manager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;

import org.robolectric.shadows.ShadowBinder;

import shizukuserver.ShizukuServer;

public final class ShizukuReceiver extends BroadcastReceiver {
    private final ShizukuServer server;

    public ShizukuReceiver(ShizukuServer server) {
        this.server = server;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle data = intent.getBundleExtra("data");
        IBinder reply = data == null ? null : data.getBinder("binder");
        if (reply == null) return;
        Parcel parcel = Parcel.obtain();
        ShadowBinder.setCallingUid(ShizukuServer.UID);
        try {
            parcel.writeStrongBinder(server);
            reply.transact(1, parcel, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        } finally {
            ShadowBinder.setCallingUid(Process.myUid());
            parcel.recycle();
        }
    }
}
