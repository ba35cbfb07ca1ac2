/*
 * Shows a click indication on the alert action of the report screen. Any host other than
 * WidgetCategoryActivity qualifies; inside that activity, the "report" tab must be checked. This
 * hint's shown count later gates ReportWidgetOnboarding.
 */
package app.onboarding;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import androidx.fragment.app.Fragment;

import androidx.core.util.Pair;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.activity.PelbetroActivity;
import pl.pelbetro.mobile.activity.WidgetCategoryActivity;

public class ReportAlertOnboarding extends ClickIndicationBase {
    public static boolean isEligible(Context context) {
        if (OnboardingFragment.wasShown(KEY, context)
                || !OnboardingFragment.isOnboardingEnabled(context)) {
            return false;
        }

        // Any context that is not a WidgetCategoryActivity passes this check; only inside that
        // activity is the checked tab consulted.
        return !(context instanceof WidgetCategoryActivity) ||
                "report".equals(((WidgetCategoryActivity) context).getBottomNavigation().getCheckedType());
    }

    public static boolean show(PelbetroActivity activity) {
        // Takes the general activity type, so hosts other than WidgetCategoryActivity can show it.
        if (activity.isFinishing() || !isEligible(activity) || OnboardingFragment.isTestEnvironment()) {
            return false;
        }

        Fragment fragment = new ReportAlertOnboarding();

        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.activity_pelbetro_fullscreen_container, fragment, ReportAlertOnboarding.class.getSimpleName())
                .commitAllowingStateLoss();

        return OnboardingFragment.markShown(KEY);
    }

    @Override
    public float getVerticalOffset() {
        // Converts 36 dp to pixels; at density 3.0 this is 108 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36f, this.getResources().getDisplayMetrics());
    }

    @Override
    public Pair<Integer, Boolean> getTargetInfo() {
        return new Pair<>(R.string.onboarding_traffic_alert, true);
    }

    @Override
    public View findAnchorView() {
        // Requires an attached activity; the result is null if the alert action is not in the view
        // hierarchy.
        return getActivity().findViewById(R.id.action_alert);
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public String getPrefKey() {
        return PREF_KEY;
    }

    public static final String KEY = "report_alert";
    /**
     * Returned through getPrefKey, separate from KEY.
     */
    public static final String PREF_KEY = "Wyślij raport! clicked";
}
