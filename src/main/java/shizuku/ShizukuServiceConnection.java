package shizuku;

import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The IShizukuServiceConnection that Shizuku calls when the user service of one component is
 * connected or has died; it hands each event to its ServiceConnection listeners.
 */
public final class ShizukuServiceConnection extends ShizukuConnectionStub {
    /** The callbacks run on the main thread. */
    public static final Handler handler = new Handler(Looper.getMainLooper());

    public final BindConfig config;
    public final Set<ServiceConnection> listeners = new CopyOnWriteArraySet<>();
    public boolean dead;

    public ShizukuServiceConnection(BindConfig config) {
        this.config = config;
    }

    public void connected(IBinder binder) {
        dead = false;
        for (ServiceConnection listener : listeners) {
            listener.onServiceConnected(config.component, binder);
        }
    }

    public void died() {
        dead = true;
        for (ServiceConnection listener : listeners) {
            listener.onServiceDisconnected(config.component);
        }
    }
}
