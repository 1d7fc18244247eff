/*
 * A Runnable that calls applyTaskTitle on the activity it was built with. Every value of kind
 * leads to that same call.
 */
package app.platform;

import com.renbera.jqhzjsq.MainActivity;

public final class ActivityUpdateTask implements Runnable {
    /**
     * Stored at construction, but each branch of run() makes the same call.
     */
    public final int kind;
    public final MainActivity activity;

    public ActivityUpdateTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (kind) {
            case 0:
                {
                    activity.applyTaskTitle();
                    return;
                }
            case 1:
                {
                    activity.applyTaskTitle();
                    return;
                }
            default:
                {
                    activity.applyTaskTitle();
                    return;
                }
        }
    }
}
