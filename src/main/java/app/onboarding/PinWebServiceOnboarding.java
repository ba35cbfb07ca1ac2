/*
 * Teaches long-pressing a service entry. OnboardingLayout highlights one list item, a pulsing
 * pointer and a touch delegate cover that item, and a hint label sits below it. checkActivityReady
 * and onResume locate the anchor and call positionOverlay; onResume then restarts a schedule of
 * three pulses and a dismiss at 7.5 s. A long press on the delegate marks the hint completed,
 * forwards the long click to the real item and hides the overlay; a tap on the delegate or
 * elsewhere dismisses it. Each scheduled step first checks that the fragment is attached and
 * cancels the remaining steps if not.
 */
package app.onboarding;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

import app.util2.ScreenInsets;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.activity.PelbetroActivity;
import pl.pelbetro.mobile.activity.WidgetCategoryActivity;
import pl.pelbetro.mobile.widgets.onboarding.OnboardingLayout;
import pl.pelbetro.mobile.widgets.onboarding.OnboardingPointer;

public class PinWebServiceOnboarding extends OnboardingFragment {
    /**
     * Staged after the edit-navigation hint. For example, with an edit hint shown count of 2, an
     * opened count of 3 is eligible and 2 is not. A negative count always declines, as does the
     * edit hint still being eligible.
     */
    public static boolean isEligible(WidgetCategoryActivity hostActivity) {
        if (OnboardingFragment.wasShown(KEY, hostActivity)
                || !OnboardingFragment.isOnboardingEnabled(hostActivity)) {
            return false;
        }
        if(!"last".equals(hostActivity.getBottomNavigation().getCheckedType())) {
            return false;
        }

        if(!EditBottomNavOnboarding.isEligible(hostActivity)) {
            int editNavShowed = OnboardingFragment.getShownCount(EditBottomNavOnboarding.KEY, hostActivity);
            if(editNavShowed < 0) {
                return false;
            } else {
                return OnboardingFragment.getOpenedCount(hostActivity) > editNavShowed;
            }
        } else {
            return false;
        }
    }

    public static boolean show(WidgetCategoryActivity activity) {
        if (activity.isFinishing() || !isEligible(activity) || OnboardingFragment.isTestEnvironment()) {
            return false;
        }

        Fragment fragment = new PinWebServiceOnboarding();

        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.activity_pelbetro_fullscreen_container, fragment, PinWebServiceOnboarding.class.getSimpleName())
                .commitAllowingStateLoss();

        return OnboardingFragment.markShown(KEY);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_onboarding_long_click_indication, container, false);

        // These views are stored in fields because positionOverlay, scheduleSteps and
        // cancelPending use them later.
        pointer = rootView.findViewById(R.id.fragment_onboarding_long_click_point);

        touchDelegate = rootView.findViewById(R.id.fragment_onboarding_touch_delegate);

        backgroundLayout = rootView.findViewById(R.id.fragment_onboarding_background);

        // The hint label is built in code and added to the RelativeLayout before positionOverlay
        // measures and places it.
        hintLabel = OnboardingFragment.createHintView(rootView.getContext(), R.string.onboarding_wc_pin_web_service);

        ((RelativeLayout) rootView.findViewById(R.id.fragment_onboarding_layout)).addView(hintLabel);

        // While anchorRef is still empty, this call returns without changes; the calls from
        // checkActivityReady and onResume do the real positioning.
        this.positionOverlay();

        // Touches outside the delegate are consumed by onTouch, which returns true and dismisses.
        rootView.setOnTouchListener((v, e) -> this.onTouch(v, e));

        return rootView;
    }

    @Override
    public void checkActivityReady() {
        super.checkActivityReady();

        if (getActivity() != null && !getActivity().isFinishing()) {
            // The anchor is held weakly so a recycled list row is not kept alive.
            this.anchorRef = new WeakReference<>(this.findAnchorView());

            this.positionOverlay();
        }
    }

    @Override
    public void hideWithAnimation(boolean checkShowTime) {
        super.hideWithAnimation(checkShowTime);
        // The pending steps are removed after the hide starts, so no pulse or final dismiss runs
        // during it.
        this.cancelPending();
    }

    /**
     * Returns the idx-th child carrying the services child-layout id: the 6th on tablets or in
     * portrait, otherwise the 3rd. Only children currently attached to the list are counted, so
     * fewer laid-out items give null. For example, with idx 3 and children [header, item, item,
     * header, item], the fifth child is returned.
     */
    public final View findAnchorView() {
        ViewGroup list = getActivity().findViewById(R.id.fragment_services_recyclerview);

        if (list != null) {
            int idx = (ScreenInsets.isTablet(getActivity(), false) || ScreenInsets.isPortrait(getActivity())) ? 6 : 3;
            int count = 0;

            for (int i = 0; i < list.getChildCount(); ++i) {
                // Because of short-circuiting, count advances only for children with the matching
                // id.
                if (list.getChildAt(i).getId() == R.id.list_item_services_child_layout && ++count == idx) {
                    return list.getChildAt(i);
                }
            }
        }

        return null;
    }

    /**
     * The duration returned by pulse(500) spaces the follow-up pulses. If it returns 800, they run
     * at 900, 1700 and 2500 ms. The final dismiss is fixed at 7500 ms whatever the pulse length.
     * Every step is posted on the pointer so cancelPending can remove it.
     */
    public final void scheduleSteps() {
        this.pointer.fadeIn(true);
        long runAfter = this.pointer.pulse(500);

        this.pointer.postDelayed(this.pulseFirstStep, runAfter + 100);
        this.pointer.postDelayed(this.pulseSecondStep, runAfter * 2 + 100);
        this.pointer.postDelayed(this.pulseThirdStep, runAfter * 3 + 100);
        this.pointer.postDelayed(this.pulseFinalStep, 7500);
    }

    public final void cancelPending() {
        // Only this hint's own steps are removed from the pointer, including the final
        // dismiss.
        this.pointer.removeCallbacks(this.pulseFirstStep);
        this.pointer.removeCallbacks(this.pulseSecondStep);
        this.pointer.removeCallbacks(this.pulseThirdStep);
        this.pointer.removeCallbacks(this.pulseFinalStep);
    }

    private boolean onTouch(View view, MotionEvent ev) {
        this.dismiss();

        // Returning true consumes the touch, so it does not reach views under the overlay.
        return true;
    }

    private void pulseFirst() {
        // Each pulse step stops the whole schedule once the fragment is detached or the activity
        // is finishing.
        if (!this.isAdded()
                || getActivity() == null || getActivity().isFinishing()) {
            this.cancelPending();
            return;
        }

        this.pointer.pulse(0);
    }

    private void pulseSecond() {
        if (!this.isAdded()
                || getActivity() == null || getActivity().isFinishing()) {
            this.cancelPending();
            return;
        }

        this.pointer.pulse(0);
    }

    private void pulseThird() {
        if (!this.isAdded()
                || getActivity() == null || getActivity().isFinishing()) {
            this.cancelPending();
            return;
        }

        this.pointer.pulse(0);
    }

    /**
     * Last step: if nothing has ended the hint by 7500 ms, it dismisses itself.
     */
    private void pulseFinal() {
        if (!this.isAdded()
                || getActivity() == null || getActivity().isFinishing()) {
            this.cancelPending();
            return;
        }

        this.dismiss();
    }

    private void onHintTap(View view) {
        this.dismiss();
    }

    private boolean onLongPress(View view) {
        // The hint is marked completed before the real item receives the long press, so its normal
        // long-click action still runs. It then hides with checkShowTime set to false.
        this.markCompleted("pin web service", true);

        View longClickView = this.anchorRef.get();

        if (longClickView != null) {
            longClickView.performLongClick();
        }

        this.hideWithAnimation(false);

        return true;
    }

    /**
     * Places all overlay parts from the anchor's screen position, converted to overlay coordinates
     * by subtracting the status bar height. Example: an item at screen (0, 600), 1080×200 px, a 60
     * px status bar and density 2.75 give 11 px padding and a centre of (540, 640). The highlight
     * is then 1102×222, the pointer margins are top 540 and left 0, the hint top is 740, and the
     * delegate covers the item at top 540, left 0.
     */
    public final void positionOverlay() {
        View longClickedView = this.anchorRef.get();

        // Returns early while the anchor, background view or activity is missing, so it can safely
        // be called before the views exist.
        if (longClickedView == null || this.backgroundLayout == null || getActivity() == null) {
            return;
        }

        int[] location = new int[2];

        longClickedView.getLocationOnScreen(location);

        int width = longClickedView.getMeasuredWidth();
        int height = longClickedView.getMeasuredHeight();
        int halfWidth = width / 2;
        int halfHeight = height / 2;
        // Casting to int truncates, so at density 2.75 the 4 dp padding becomes 11 px.
        int paddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, this.getResources().getDisplayMetrics());
        // The cast requires the host activity to be the type that provides getStatusBarHeight.
        int statusBarOffset = ((PelbetroActivity)this.getActivity()).getStatusBarHeight();

        int centerX = location[0] + halfWidth;
        int centerY = location[1] + halfHeight - statusBarOffset;

        this.backgroundLayout.highlightRect(centerX, centerY, width + 2 * paddingPx, height + 2 * paddingPx);
        this.backgroundLayout.invalidate();

        ViewGroup.MarginLayoutParams pointerLayoutParams = (ViewGroup.MarginLayoutParams) this.pointer.getLayoutParams();

        pointerLayoutParams.width = width;
        pointerLayoutParams.height = height;
        pointerLayoutParams.topMargin = centerY - halfHeight;
        pointerLayoutParams.leftMargin = centerX - halfWidth;

        this.pointer.setLayoutParams(pointerLayoutParams);

        int midWidth = ScreenInsets.getInstance(this.getContext()).getWidthOrMinSide(true);

        // With AT_MOST, the label wraps its text up to the width from getWidthOrMinSide instead of
        // spanning the screen.
        int hintWidth = View.MeasureSpec.makeMeasureSpec(midWidth, View.MeasureSpec.AT_MOST);
        // An UNSPECIFIED height leaves the label's height unbounded.
        int hintHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        this.hintLabel.measure(hintWidth, hintHeight);

        ViewGroup.MarginLayoutParams hintLayoutParams = (ViewGroup.MarginLayoutParams) this.hintLabel.getLayoutParams();


        // Only the top margin is set, which puts the hint just under the item's bottom edge; its
        // horizontal placement comes from the layout.
        hintLayoutParams.topMargin = centerY + halfHeight;
        this.hintLabel.setLayoutParams(hintLayoutParams);
        this.hintLabel.setVisibility(View.VISIBLE);

        ViewGroup.MarginLayoutParams delegateLayoutParams = (ViewGroup.MarginLayoutParams) this.touchDelegate.getLayoutParams();

        delegateLayoutParams.topMargin = location[1] - statusBarOffset;
        delegateLayoutParams.leftMargin = location[0];
        delegateLayoutParams.width = width;
        delegateLayoutParams.height = height;

        this.touchDelegate.setLayoutParams(delegateLayoutParams);
        // The listeners are set again on every call, replacing the earlier ones rather than adding
        // to them.
        this.touchDelegate.setOnClickListener(v -> this.onHintTap(v));
        this.touchDelegate.setOnLongClickListener(v -> this.onLongPress(v));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Retries the anchor lookup if the earlier attempt found nothing.
        if(this.anchorRef.get() == null && getActivity() != null && !getActivity().isFinishing()) {
            this.anchorRef = new WeakReference<>(findAnchorView());

            this.positionOverlay();
        }

        // With no anchor, the hint hides at once without the show-time check. Otherwise it cancels
        // before rescheduling, so repeated resumes do not stack duplicate steps.
        if(this.anchorRef.get() == null) {
            this.hideWithAnimation(false);
        } else {
            this.cancelPending();
            this.scheduleSteps();
        }
    }

    @Override
    public String getKey() {
        return KEY;
    }

    /**
     * Each Runnable is created once per fragment so the exact instance posted can later be
     * removed.
     */
    private final Runnable pulseFirstStep = () -> this.pulseFirst();
    private final Runnable pulseSecondStep = () -> this.pulseSecond();
    private final Runnable pulseThirdStep = () -> this.pulseThird();
    private final Runnable pulseFinalStep = () -> this.pulseFinal();

    /**
     * Empty until checkActivityReady or onResume finds the list item.
     */
    public WeakReference<View> anchorRef = new WeakReference<>(null);
    public OnboardingLayout backgroundLayout;
    public OnboardingPointer pointer;
    public View touchDelegate;
    public TextView hintLabel;

    public static final String KEY = "pin_web_serv";
}
