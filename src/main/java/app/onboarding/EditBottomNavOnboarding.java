/*
 * Points at the bottom-navigation edit button while the "last" tab is checked;
 * ClickIndicationFragment shows it using the anchor and hint text returned here. This hint's shown
 * count is also what gates PinWebServiceOnboarding.
 */
package app.onboarding;

import android.view.View;

import androidx.fragment.app.Fragment;

import androidx.core.util.Pair;

import app.util2.BottomNavManager;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.activity.WidgetCategoryActivity;

public class EditBottomNavOnboarding extends ClickIndicationFragment {
    /**
     * Eligible when not yet shown, onboarding is enabled, the "last" tab is checked and the
     * navigation slots match the stored ones; unlike the "more" hint, there is no open-count or
     * stats condition.
     */
    public static boolean isEligible(WidgetCategoryActivity hostActivity) {
        if (OnboardingFragment.wasShown(KEY, hostActivity)
                || !OnboardingFragment.isOnboardingEnabled(hostActivity)) {
            return false;
        }

        if (!"last".equals(hostActivity.getBottomNavigation().getCheckedType())) {
            return false;
        }

        if(!BottomNavManager.getInstance(hostActivity).slotsMatchStored()) {
            // A slot mismatch saves an opened state for KEY before declining.
            OnboardingFragment.saveOpenedState(true, KEY, hostActivity);

            return false;
        }

        return true;
    }

    public static boolean show(WidgetCategoryActivity activity) {
        if (activity.isFinishing() || !isEligible(activity) || OnboardingFragment.isTestEnvironment()) {
            return false;
        }

        Fragment fragment = new EditBottomNavOnboarding();

        activity.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.activity_pelbetro_fullscreen_container, fragment, EditBottomNavOnboarding.class.getSimpleName())
                .commitAllowingStateLoss();

        return OnboardingFragment.markShown(KEY);
    }

    @Override
    public Pair<Integer, Boolean> getTargetInfo() {
        return new Pair<>(R.string.onboarding_wc_edit_bottom_nav, false);
    }

    @Override
    public View findAnchorView() {
        // Requires an attached activity, because getActivity() is dereferenced without a null
        // check. The result is null if the edit button is not in the hierarchy.
        return getActivity().findViewById(R.id.fragment_services_edit_nav_button);
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public String getPrefKey() {
        return PREF_KEY;
    }

    /**
     * KEY feeds the shown-state helpers; PREF_KEY is returned through getPrefKey.
     */
    public static final String KEY = "edit_nav";
    public static final String PREF_KEY = "edit bottom nav clicked";
}
