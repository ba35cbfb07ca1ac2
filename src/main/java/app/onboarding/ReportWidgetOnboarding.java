/*
 * Suggests pinning a report app widget by pointing at the add-widget action. It is staged after
 * the report-alert hint and needs a launcher that accepts pin requests. When pinning is
 * unsupported, it saves an opened state for its key and declines.
 */
package app.onboarding;

import android.appwidget.AppWidgetManager;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;

import androidx.fragment.app.Fragment;

import androidx.core.util.Pair;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.activity.PelbetroActivity;
import pl.pelbetro.mobile.activity.WidgetCategoryActivity;

public class ReportWidgetOnboarding extends ClickIndicationBase {
    public static boolean isEligible(PelbetroActivity hostActivity) {
        // Pin requests through AppWidgetManager exist only from API 26, so older devices are
        // excluded before any state is read.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }

        // Same shown and enabled checks as the other hints, plus a requirement for the "report"
        // tab when hosted in WidgetCategoryActivity.
        if ( OnboardingFragment.wasShown(KEY, hostActivity)
                || !OnboardingFragment.isOnboardingEnabled(hostActivity)
                || ((hostActivity instanceof WidgetCategoryActivity)
                && !"report".equals(((WidgetCategoryActivity) hostActivity).getBottomNavigation().getCheckedType()))) {
            return false;
        }

        // A null manager is handled in the same way as a launcher that does not support pin
        // requests.
        AppWidgetManager widgetManager = hostActivity.getSystemService(AppWidgetManager.class);

        if( widgetManager != null
                && widgetManager.isRequestPinAppWidgetSupported()) {

            // Example: if the alert hint's shown count is 2, an opened count of 3 is eligible and
            // 2 is not. A negative count declines.
            int alertShown = OnboardingFragment.getShownCount(ReportAlertOnboarding.KEY, hostActivity);

            if (alertShown < 0) {
                return false;
            }

            return OnboardingFragment.getOpenedCount(hostActivity) > alertShown;
        } else {
            // On devices without pin support, an opened state is saved for KEY before declining.
            OnboardingFragment.saveOpenedState(true, KEY, hostActivity);

            return false;
        }
    }

    public static boolean show(PelbetroActivity activity) {
        if (activity.isFinishing() || !isEligible(activity) || OnboardingFragment.isTestEnvironment()) {
            return false;
        }

        Fragment fragment = new ReportWidgetOnboarding();

        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.activity_pelbetro_fullscreen_container, fragment, ReportWidgetOnboarding.class.getSimpleName())
                .commitAllowingStateLoss();

        return OnboardingFragment.markShown(KEY);
    }

    @Override
    public float getVerticalOffset() {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36f, this.getResources().getDisplayMetrics());
    }

    @Override
    public Pair<Integer, Boolean> getTargetInfo() {
        return new Pair<>(R.string.onboarding_traffic_add_app_widget, true);
    }

    @Override
    public View findAnchorView() {
        // Requires an attached activity; null if the add-widget action is not present.
        return getActivity().findViewById(R.id.action_add_widget_report);
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public String getPrefKey() {
        return PREF_KEY;
    }

    public static final String KEY = "report_appwidget";
    public static final String PREF_KEY = "add report widget";
}
