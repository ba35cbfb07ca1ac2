/*
 * Decides when to point the user at the last bottom-navigation item while the "main" tab is
 * checked, and supplies the anchor, hint text and vertical offset for the ClickIndicationBase
 * display. When the hint can no longer apply, the eligibility check saves an opened state for the
 * key before declining.
 */
package app.onboarding;

import android.util.TypedValue;
import android.view.View;

import androidx.fragment.app.Fragment;

import androidx.core.util.Pair;

import app.analytics.tracking.StatsDatabase;
import app.util2.BottomNavManager;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.activity.WidgetCategoryActivity;
import pl.pelbetro.mobile.activity.fragment.ServicesListFragment;
import pl.pelbetro.mobile.widgets.bottomnav.BottomNavigationView;

public class BottomNavMoreOnboarding extends ClickIndicationBase {
    /**
     * Checks run from cheapest to most costly: the shown and enabled flags, then the checked tab,
     * then the slot comparison, and last a statistics query.
     */
    public static boolean isEligible(WidgetCategoryActivity hostActivity) {
        if (OnboardingFragment.wasShown(KEY, hostActivity)
                || !OnboardingFragment.isOnboardingEnabled(hostActivity)) {
            return false;
        }

        if (!"main".equals(hostActivity.getBottomNavigation().getCheckedType())) {
            return false;
        }

        if (!BottomNavManager.getInstance(hostActivity).slotsMatchStored()) {
            // When the navigation slots differ from the stored ones, an opened state is saved for
            // KEY before returning false.
            OnboardingFragment.saveOpenedState(true, KEY, hostActivity);

            return false;
        }

        // Needs an opened count of at least 2. With 1 it returns false; with 2 or more it queries
        // the stats. Any recorded opening of ServicesListFragment within WidgetCategoryActivity in
        // the window marks the hint and skips it; only a zero count makes it eligible.
        if (OnboardingFragment.getOpenedCount(hostActivity) >= 2) {
            StatsDatabase db = new StatsDatabase(hostActivity);

            boolean showed = db.getActivityOpenedCount(WidgetCategoryActivity.class.getSimpleName(),
                    7948800000L, // 92 days
                    ServicesListFragment.class.getSimpleName()) > 0;

            db.close();

            if (showed) {
                OnboardingFragment.saveOpenedState(true, KEY, hostActivity);

                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    public static boolean show(WidgetCategoryActivity activity) {
        if (activity.isFinishing() || !isEligible(activity) || OnboardingFragment.isTestEnvironment()) {
            return false;
        }

        Fragment fragment = new BottomNavMoreOnboarding();

        // commitAllowingStateLoss avoids an exception if the activity has already saved its state,
        // at the cost of the hint possibly being lost.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.activity_pelbetro_fullscreen_container, fragment, BottomNavMoreOnboarding.class.getSimpleName())
                .commitAllowingStateLoss();

        return OnboardingFragment.markShown(KEY);
    }

    @Override
    public float getVerticalOffset() {
        // Converts 38 dp to pixels for the current density; at density 2.0 this is 76 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 38f, this.getResources().getDisplayMetrics());
    }

    @Override
    public Pair<Integer, Boolean> getTargetInfo() {
        // The Boolean is false here, whereas the news-category and report hints pass true.
        return new Pair<>(R.string.onboarding_wc_bottomnav_more, false);
    }

    @Override
    public View findAnchorView() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return null;
        }

        View view = getActivity().findViewById(R.id.activity_widget_category_bottom_navigation);

        // Yields null unless the view really is a BottomNavigationView, in which case its last
        // item is the anchor.
        return view instanceof BottomNavigationView ? ((BottomNavigationView) view).getLast() : null;
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public String getPrefKey() {
        return PREF_KEY;
    }

    public static final String KEY = "wc_nav_more";
    public static final String PREF_KEY = "more on bottom nav clicked";
}
