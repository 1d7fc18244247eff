package app.shizuku;

import java.util.Collection;
import java.util.Objects;

/**
 * The connection state of one ShizukuBinder. Every change of status or message is told to the
 * owner's listeners.
 */
public final class StatusHolder {
    /** Told of each change of the state. */
    public interface Listener {
        void onStatusChanged(StatusHolder state);
    }

    private final Collection<Listener> listeners;
    public volatile PermissionResult status;
    public volatile String message;

    public StatusHolder(Collection<Listener> listeners) {
        this.listeners = listeners;
    }

    public void setStatus(PermissionResult status, String message) {
        if (this.status == status && Objects.equals(this.message, message)) {
            return;
        }
        this.status = status;
        this.message = message;
        for (Listener listener : listeners) {
            listener.onStatusChanged(this);
        }
    }
}
