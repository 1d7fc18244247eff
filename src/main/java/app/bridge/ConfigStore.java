package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the preferences where the config writers keep their one-time backups.
 */
public final class ConfigStore {
    public final SharedPreferences prefs;

    public ConfigStore(Context context) {
        this.prefs = context.getSharedPreferences("game_graphics_backups", Context.MODE_PRIVATE);
    }
}
