package shizuku;

import android.content.ComponentName;
import android.os.Bundle;

import rikka.shizuku.ShizukuApiConstants;

/**
 * How the privileged service is started as a Shizuku user service: its component, whether it
 * outlives the app, the suffix of its process name and its version.
 */
public final class BindConfig {
    public final ComponentName component;
    public boolean daemon = true;
    public String processNameSuffix;
    public int version;

    public BindConfig(ComponentName component) {
        this.component = component;
    }

    /** The options bundle that addUserService reads. */
    public static Bundle toBundle(BindConfig config) {
        Bundle options = new Bundle();
        options.putParcelable(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT, config.component);
        options.putBoolean(ShizukuApiConstants.USER_SERVICE_ARG_DAEMON, config.daemon);
        options.putString(ShizukuApiConstants.USER_SERVICE_ARG_PROCESS_NAME, config.processNameSuffix);
        options.putInt(ShizukuApiConstants.USER_SERVICE_ARG_VERSION_CODE, config.version);
        return options;
    }
}
