/*
 * Decides when to offer a "rate us" dialog, shows it, and logs what the user did with it.
 * checkRateUs throttles itself to once per 30 minutes per process, applies the persistent rules in
 * shouldShowRateUs, then runs RateUsCheckTask in the background, which may set the static
 * pendingReason. A later call to createRateUsDialog (or shouldShowWidgetRateUs) reads
 * pendingReason, and buildRateUsDialog shows the dialog, records it in the "rateUsCheck"
 * preferences and clears pendingReason. The static dismissReason makes sure only the first action
 * on a dialog is logged, whether it comes from a button or from a plain dismissal.
 */
package app.util2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.preference.PreferenceManager;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

import java.lang.ref.WeakReference;

import app.analytics.tracking.EventTracker;
import app.analytics.tracking.StatsDatabase;
import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.PelbetroApplication;
import pl.pelbetro.mobile.activity.WidgetCategoryActivity;

public class RateUsDialogs {

    /**
     * Held only in memory and never saved, so it is lost when the process dies. It starts at 0, so
     * the first check in a process is never throttled, and it is set only when shouldShowRateUs
     * passes.
     */
    public static long lastCheckTime;

    /**
     * Returns 0 when nothing has been saved yet, so the one-week test in shouldShowRateUs passes
     * on first use.
     */
    public static long getLastChecked(Context context) {
        return getPrefs(context).getLong("lastChecked", 0);
    }

    /**
     * Logs CLOSE before dismissing, so the dismiss listener finds dismissReason already set and
     * does not log a second CLOSE. If the dialog has already been collected, the click does
     * nothing.
     */
    public static View.OnClickListener createCloseListener(final WeakReference<Dialog> dialog, final RateUsReason reason) {
        return view -> {
            if (dialog.get() != null) {
                logDialogEvent(dialog.get(), reason, EventTracker.RateUsDialogAction.CLOSE);
                dialog.get().dismiss();
            }
        };
    }

    public static View.OnClickListener createRateListener(final WeakReference<Dialog> dialog, final RateUsReason reason) {
        return view -> {
            if (dialog.get() == null) {
                return;
            }

            // The owner activity comes from setOwnerActivity in buildRateUsDialog and is needed by
            // launchReviewFlow. Without it the review flow is skipped, but the count and the log
            // below still run.
            Activity activity = dialog.get().getOwnerActivity();
            if (activity != null) {
                ReviewManager manager = ReviewManagerFactory.create(dialog.get().getContext());
                Task<ReviewInfo> request = manager.requestReviewFlow();
                // The request completes asynchronously after the dialog has been dismissed, so the
                // callback uses the captured manager and activity instead of the dialog. A failed
                // request shows nothing.
                request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                    @Override
                    public void onComplete(@NonNull Task<ReviewInfo> task) {
                        if (task.isSuccessful()) {
                            // We can get the ReviewInfo object
                            ReviewInfo reviewInfo = task.getResult();
                            manager.launchReviewFlow(activity, reviewInfo);
                        }
                    }
                });
            }

            // 3 is the cap tested in shouldShowRateUs, so after a rate tap the dialog is never
            // offered again.
            setShownCount(dialog.get().getContext(), 3);
            logDialogEvent(dialog.get(), reason, EventTracker.RateUsDialogAction.OPEN_RATE_US);
            dialog.get().dismiss();
        };
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("rateUsCheck", Context.MODE_PRIVATE);
    }

    public static int getShownCount(Context context) {
        return getPrefs(context).getInt("shownCount", 0);
    }

    /**
     * The first action wins: once dismissReason is set, later calls return early. The action is
     * still recorded when the activity is finishing, even though tracking is skipped. The
     * Application object must implement EventTracker, or the cast fails.
     */
    public static void logDialogEvent(Dialog dialog, RateUsReason reason, EventTracker.RateUsDialogAction action) {
        if (dismissReason != null) {
            return;
        }
        dismissReason = action;

        Activity activity = dialog.getOwnerActivity();
        if (activity != null && !activity.isFinishing()) {
            ((EventTracker) activity.getApplication()).trackRateUsDialog(reason, action);
        }
    }

    /**
     * 30 * 60 * 1000 = 1,800,000 ms. For example, a call 10 minutes after a passing check returns
     * immediately. The result only sets pendingReason asynchronously; nothing is shown here.
     */
    public static void checkRateUs(Activity activity) {
        if (System.currentTimeMillis() - lastCheckTime < 30 * 60 * 1000) {
            return;
        }
        if (shouldShowRateUs(activity)) {
            lastCheckTime = System.currentTimeMillis();
            new RateUsCheckTask(activity).execute();
        }
    }

    public static void saveLastChecked(Context context) {
        getPrefs(context).edit().putLong("lastChecked", System.currentTimeMillis()).apply();
    }

    public static void setShownCount(Context context, int count) {
        getPrefs(context).edit().putInt("shownCount", count).apply();
    }

    public static void incrementShownCount(Context context) {
        setShownCount(context, getShownCount(context) + 1);
    }

    public static boolean shouldShowRateUs(Activity activity) {
        // "opened" is read from the default preferences, while the shown count and last-shown time
        // live in the separate "rateUsCheck" preferences.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        int openedCount = preferences.getInt("opened", 0);

        if (!PelbetroApplication.loadFeatureFlags(activity).isRateUsEnabled()) {
            return false; // rate us is disabled
        }

        if (openedCount < 5) {
            return false; // will show only after 5 visits
        }

        if (getShownCount(activity) >= 3) {
            return false; // will show only 3 times
        }

        // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which still fits in an int before it is added
        // to the long. A dialog shown 6 days ago is therefore rejected.
        if (getLastChecked(activity) + 7 * 24 * 60 * 60 * 1000 >= System.currentTimeMillis()) {
            return false; // will show only once per week
        }
        return true;
    }

    /**
     * Returns true only after RateUsCheckTask has set pendingReason and the general rules still
     * pass.
     */
    public static boolean shouldShowWidgetRateUs(WidgetCategoryActivity activity) {
        if (pendingReason != null) {
            return shouldShowRateUs(activity);
        }
        return false;
    }

    /**
     * Returns null when nothing is pending, so callers must check the result. Otherwise the dialog
     * is already on screen when the builder is returned.
     */
    public static AlertDialog.Builder createRateUsDialog(Activity activity, DialogInterface.OnDismissListener onDismiss) {
        if (pendingReason != null) {
            return buildRateUsDialog(activity, onDismiss, pendingReason);
        }
        return null;
    }

    /**
     * The first action logged for the current dialog. It is reset when a dialog is built and after
     * each dismissal.
     */
    public static EventTracker.RateUsDialogAction dismissReason;

    /**
     * Set by RateUsCheckTask and cleared when a dialog is built, so one trigger leads to at most
     * one dialog.
     */
    public static RateUsReason pendingReason;

    @SuppressLint("InflateParams")
    public static AlertDialog.Builder buildRateUsDialog(@NonNull Activity context, @Nullable DialogInterface.OnDismissListener onDismiss, RateUsReason reason) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_RateUsDialog);
        builder.setCancelable(true);
        View rateUsForm = LayoutInflater.from(context).inflate(R.layout.qustom_dialog_rate_us, null);
        rateUsForm.setVisibility(View.VISIBLE);

        builder.setView(rateUsForm);
        // show() displays the dialog at once. The shown count and last-shown time are recorded at
        // display, whatever the user then does.
        Dialog dialog = builder.show();
        dialog.setOwnerActivity(context);

        incrementShownCount(context);
        saveLastChecked(context);
        // Clearing both values here stops the same trigger from reopening the dialog and lets this
        // dialog's first action be logged.
        pendingReason = null;
        dismissReason = null;

        WeakReference<Dialog> dialogRef = new WeakReference<>(dialog);
        // The dismiss listener holds onDismiss strongly, so it stays reachable while the dialog
        // is open.
        dialog.setOnDismissListener(d -> {
            // The dialog is cancelable, so back presses and outside taps reach only this path, and
            // they are logged as CLOSE.
            if (dialogRef.get() != null && dismissReason == null) {
                logDialogEvent(dialogRef.get(), reason, EventTracker.RateUsDialogAction.CLOSE);
            }

            if (onDismiss != null) {
                onDismiss.onDismiss(d);
            }
            // Reset after the caller's callback so that no state leaks into the next dialog.
            dismissReason = null;
        });

        rateUsForm.findViewById(R.id.rate_us_rate_btn).setOnClickListener(createRateListener(dialogRef, reason));
        rateUsForm.findViewById(R.id.rate_us_close_btn).setOnClickListener(createCloseListener(dialogRef, reason));
        // A tap on the decor container counts as a rate tap, just like the rate button.
        rateUsForm.findViewById(R.id.rate_us_decor_container).setOnClickListener(createRateListener(dialogRef, reason));

        return builder;
    }

    public enum RateUsReason {
        ARTICLE_ADD_TO_STORED("article added to stored"),
        ARTICLE_FEW_SWIPES( "few swipes through articles"),
        BOTTOM_NAV_EDIT("bottom nav bar edited"),
        BACK_AFTER_PUSH("back from push"),
        BACK_AFTER_LIVE("back from live"),
        MULTIPLE_VISITS_TODAY("multiple visits today"),
        REPORT_WIDGET_ADDED("report widget added");

        public final String label;

        RateUsReason(String label) {
            this.label = label;
        }

        /**
         * Lists the constants in declaration order, returning a new array on each call.
         */
        public static RateUsReason[] getAll() {
            return new RateUsReason[]{ARTICLE_ADD_TO_STORED, ARTICLE_FEW_SWIPES,
                    BOTTOM_NAV_EDIT, BACK_AFTER_PUSH, BACK_AFTER_LIVE, MULTIPLE_VISITS_TODAY,
                    REPORT_WIDGET_ADDED};
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public static class RateUsCheckTask extends AsyncTask<Void, Void, Integer> {

        public StatsDatabase visitCounter;

        public RateUsCheckTask(Context context) {
            // The application context must be a PelbetroApplication, or this cast fails.
            visitCounter = ((PelbetroApplication) context.getApplicationContext()).getTracker();
        }

        @Override
        public Integer doInBackground(Void... params) {
            // Runs off the main thread and passes the same 30-minute span, in milliseconds.
            return visitCounter.getActivityOpenedSessions(30 * 60 * 1000L);
        }

        @Override
        public void onPostExecute(Integer integer) {
            // Runs on the main thread. At 4 or more, pendingReason is set; below that, it is left
            // as it was.
            if (integer >= 4) {
                pendingReason = RateUsReason.MULTIPLE_VISITS_TODAY;
            }
        }
    }
}
