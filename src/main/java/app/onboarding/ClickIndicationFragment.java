/*
 * Follows the same overlay flow as the circular variant, but the highlight is a rectangle around
 * the anchor with a 4 dp margin, and the touch delegate covers exactly the anchor's bounds. A tap
 * on the delegate reports the key, clicks the anchor and fades the overlay; any other touch just
 * dismisses it. The anchor is looked up on attach and again on resume if it was missing, and
 * updatePosition does nothing until both the anchor and the inflated views exist.
 */
package app.onboarding;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.util.Pair;

import java.lang.ref.WeakReference;

import app.util2.ScreenInsets;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.activity.PelbetroActivity;
import pl.pelbetro.mobile.widgets.onboarding.OnboardingLayout;

public abstract class ClickIndicationFragment extends OnboardingFragment {
  /**
   * Weak so the overlay does not hold the anchor alive; it is empty until findAnchorView has run,
   * or once the view is collected.
   */
  public WeakReference<View> anchorView = new WeakReference<>(null);
  public View touchDelegate;
  public OnboardingLayout backgroundLayout;
  public TextView tooltipView = null;

  public ClickIndicationFragment() {
  }

  /**
   * Reached only by touches no child handled, so taps outside the delegate close the overlay and
   * are consumed.
   */
  private boolean onTouchConsumed(View v, MotionEvent event) {
    dismiss();
    return true;
  }

  private void onDelegateClick(View v) {
    markCompleted(getPrefKey(), false);
    View anchor = anchorView.get();
    if (anchor != null) anchor.callOnClick();
    dismiss();
  }

  @Override
  @SuppressLint("ClickableViewAccessibility")
  public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_onboarding_click_indication, container, false);
    touchDelegate = root.findViewById(R.id.fragment_onboarding_touch_delegate);
    backgroundLayout = root.findViewById(R.id.fragment_onboarding_background);
    Pair<Integer, Boolean> info = getTargetInfo();
    if (info != null) {
      tooltipView = OnboardingFragment.createHintView(container.getContext(), info.first);
      RelativeLayout mainContainer = root.findViewById(R.id.fragment_onboarding_layout);
      mainContainer.addView(tooltipView);
    }
    // This works only if onAttach already found the anchor; otherwise onResume retries.
    updatePosition();
    root.setOnTouchListener((v, event) -> onTouchConsumed(v, event));
    return root;
  }

  @Override
  public void checkActivityReady() {
    super.checkActivityReady();
    if (getActivity() != null && !getActivity().isFinishing()) {
      anchorView = new WeakReference<>(findAnchorView());
      updatePosition();
    }
  }

  /**
   * Example: an anchor at screen (40, 500), 200x60, with a 24 px status bar and density 2 gives
   * center (140, 506) and 8 px padding, so the highlight is 216x76 and the delegate sits at (40,
   * 476) sized 200x60; a hint below starts at y 536.
   */
  public final void updatePosition() {
    final View anchor = anchorView.get();
    if (anchor == null || backgroundLayout == null || getActivity() == null) return;
    final int[] location = new int[2];
    anchor.getLocationOnScreen(location);
    int targetWidth = anchor.getMeasuredWidth();
    int targetHeight = anchor.getMeasuredHeight();
    int halfWidth = targetWidth / 2;
    int halfHeight = targetHeight / 2;
    int sbh = ((PelbetroActivity) getActivity()).getStatusBarHeight();
    int centerX = location[0] + halfWidth;
    int centerY = location[1] + halfHeight - sbh;
    // 4 dp converted to pixels; it is added on each side of the highlight only, not to the
    // delegate.
    int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
    backgroundLayout.highlightRect(centerX, centerY, targetWidth + padding * 2, targetHeight + padding * 2);
    backgroundLayout.invalidate();
    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) touchDelegate.getLayoutParams();
    // centerX - halfWidth leads back to the anchor's left edge, so the delegate sits exactly over
    // the anchor.
    params.leftMargin = centerX - halfWidth;
    params.topMargin = centerY - halfHeight;
    params.width = targetWidth;
    params.height = targetHeight;
    touchDelegate.setLayoutParams(params);
    touchDelegate.setOnClickListener(v -> onDelegateClick(v));
    if (tooltipView != null) {
      int width = ScreenInsets.getInstance(getContext()).getWidthOrMinSide(false);
      int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
      int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
      tooltipView.measure(widthSpec, heightSpec);
      ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tooltipView.getLayoutParams();
      if (getTargetInfo().second) {
        // The gap to the hint is the anchor's half height, without the highlight padding.
        p.topMargin = centerY + halfHeight;
      } else {
        p.topMargin = centerY - halfHeight - tooltipView.getMeasuredHeight();
      }
      tooltipView.setLayoutParams(p);
      tooltipView.setVisibility(View.VISIBLE);
    }
  }

  public abstract String getPrefKey();

  public abstract View findAnchorView();

  public abstract Pair<Integer, Boolean> getTargetInfo();

  @Override
  public void onResume() {
    super.onResume();
    if (anchorView.get() == null && getActivity() != null && !getActivity().isFinishing()) {
      anchorView = new WeakReference<>(findAnchorView());
      updatePosition();
    }
    // Without a view or an anchor there is nothing to point at, so the overlay is removed without
    // fading; otherwise it closes itself after 5000 ms.
    if (getView() != null && anchorView.get() != null) getView().postDelayed(this::dismiss, 5000);
    else hideWithAnimation(false);
  }
}
