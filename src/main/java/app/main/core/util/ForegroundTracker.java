package app.main.core.util;

import android.app.Activity;

import app.util2.AppVersionChecker;

/**
 * Told about every screen that comes to the foreground; the app update alert, re-armed by the
 * splash screen on each launch, is shown on the first screen that finds it due.
 */
public final class ForegroundTracker {

    private ForegroundTracker() {
    }

    public static void onActivityResumed(Activity activity) {
        if (!activity.isFinishing() && AppVersionChecker.INSTANCE.shouldShowUpdateAlert(activity)) {
            AppVersionChecker.INSTANCE.buildUpdateDialog(activity, dialog -> { }).show();
        }
    }
}
