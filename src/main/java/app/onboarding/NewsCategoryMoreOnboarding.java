/*
 * Shows a click indication on the "more news" view of the main tab. It becomes eligible only after
 * the bottom-navigation "more" hint is no longer eligible and the app has been opened more times
 * than that hint's shown count. It is the only hint here that passes fragment arguments.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import androidx.core.util.Pair;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.activity.WidgetCategoryActivity;

public class NewsCategoryMoreOnboarding extends ClickIndicationBase {
    public static boolean isEligible(WidgetCategoryActivity hostActivity) {
        if (OnboardingFragment.wasShown(KEY, hostActivity)
                || !OnboardingFragment.isOnboardingEnabled(hostActivity)) {
            return false;
        }

        if (!"main".equals(hostActivity.getBottomNavigation().getCheckedType())) {
            return false;
        }

        // Staged after the "more" hint. For example, with a shown count of 3, an opened count of 4
        // gives true and 3 gives false. A negative shown count always declines. While the "more"
        // hint itself is still eligible, this one never is.
        if (!BottomNavMoreOnboarding.isEligible(hostActivity)) {
            int navMoreShowed = OnboardingFragment.getShownCount(BottomNavMoreOnboarding.KEY, hostActivity);
            if(navMoreShowed < 0) {
                return false;
            }

            int activityCount = OnboardingFragment.getOpenedCount(hostActivity);
            return activityCount > navMoreShowed;
        } else {
            return false;
        }
    }

    public static boolean show(WidgetCategoryActivity activity) {
        if (activity.isFinishing() || !isEligible(activity) || OnboardingFragment.isTestEnvironment()) {
            return false;
        }

        Bundle arguments = new Bundle();
        // Arguments are set before the transaction so the fragment has them from creation.
        arguments.putBoolean("onb_arg_ocl_parent", true);

        Fragment fragment = new NewsCategoryMoreOnboarding();
        fragment.setArguments(arguments);

        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.activity_pelbetro_fullscreen_container, fragment, NewsCategoryMoreOnboarding.class.getSimpleName())
                .commitAllowingStateLoss();

        return OnboardingFragment.markShown(KEY);
    }

    @Override
    public View findAnchorView() {
        // Searches the whole window hierarchy by tag, so the anchor can belong to any fragment;
        // returns null if no view carries the tag.
        return getActivity().getWindow()
                .getDecorView()
                .getRootView()
                .findViewWithTag("TAG_MORE_NEWS_VIEW");
    }

    @Override
    public Pair<Integer, Boolean> getTargetInfo() {
        // Passes true as the Boolean, unlike the bottom-navigation "more" hint.
        return new Pair<>(R.string.onboarding_wc_category_more, true);
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public String getPrefKey() {
        return PREF_KEY;
    }

    public static final String KEY = "wc_cat_more";
    public static final String PREF_KEY = "more on news category clicked";
}
