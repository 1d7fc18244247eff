/*
 * Checks, on a worker thread, which of MainActivity.GAME_PACKAGES are installed and answers the
 * Flutter call with one true-or-false entry per package, handing the reply back to the main
 * looper.
 */
package tasks;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.renbera.jqhzjsq.MainActivity;

import java.util.LinkedHashMap;
import java.util.Map;

import io.flutter.plugin.common.MethodChannel;

/**
 * Background work for the apps channel; kind 5 answers getSupportedInstallationStates: each game
 * package mapped to whether it is installed. The reply is sent on the main thread.
 */
public final class ContextResultTask implements Runnable {
    public final int kind;
    public final MainActivity context;
    public final MethodChannel.Result result;

    public ContextResultTask(MainActivity context, int kind, MethodChannel.Result result) {
        this.kind = kind;
        this.context = context;
        this.result = result;
    }

    @Override
    public final void run() {
        PackageManager packageManager = context.getPackageManager();
        // A LinkedHashMap keeps the entries in the order of GAME_PACKAGES.
        Map<String, Boolean> states = new LinkedHashMap<>();
        for (String packageName : MainActivity.GAME_PACKAGES) {
            boolean installed;
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // so reaching the next line means it was found.
                packageManager.getPackageInfo(packageName, 0);
                installed = true;
            } catch (PackageManager.NameNotFoundException e) {
                installed = false;
            }
            states.put(packageName, installed);
        }
        // run executes off the main thread, so the reply is posted to the main looper rather than
        // sent from here.
        new Handler(Looper.getMainLooper()).post(() -> result.success(states));
    }
}
