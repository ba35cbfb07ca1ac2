/*
 * Shows an overlay that dims the screen around one anchor view with a circular highlight, places a
 * touch target and an optional hint text over it, and forwards a tap on that target to the anchor.
 * Subclasses supply the anchor, the preference key, the hint text resource with its above/below
 * flag, and optionally the circle radius. On attach, checkActivityReady looks up the anchor;
 * createContentView then binds the views, and updatePosition does nothing until both the anchor
 * and the views exist. On resume the overlay dismisses itself after five seconds, or is removed at
 * once if no anchor was found.
 */
package app.onboarding;

import android.annotation.SuppressLint;
import android.os.Bundle;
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

public abstract class ClickIndicationBase extends OnboardingFragment {
  /**
   * Held weakly so the overlay does not keep the anchor view alive; every reader checks for null
   * because the reference may be empty or cleared.
   */
  public WeakReference<View> anchorView = new WeakReference<>(null);
  public View touchDelegate;
  public TextView tooltipView = null;
  public OnboardingLayout backgroundLayout;
  /**
   * Set from the onb_arg_ocl_parent argument in onCreate; when true, the click is sent to the
   * anchor's parent instead of the anchor.
   */
  public boolean overlayParent = false;

  public ClickIndicationBase() {
  }

  /**
   * Root touch listener: it gets only touches that no child, such as the touch delegate, has
   * handled, dismisses the overlay and consumes them.
   */
  private boolean onTouchConsumed(View v, MotionEvent event) {
    dismiss();
    return true;
  }

  /**
   * Reports the key to markCompleted, forwards the click to the anchor (or its parent) if it is
   * still alive, then fades the overlay out.
   */
  private void onDelegateClick(View v) {
    markCompleted(getPrefKey(), false);
    View anchor = anchorView.get();
    if (anchor != null) {
      if (overlayParent) anchor = (View) anchor.getParent();
      anchor.callOnClick();
    }
    dismiss();
  }

  @Override
  @SuppressLint("ClickableViewAccessibility") public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_onboarding_click_indication, container, false);
    touchDelegate = root.findViewById(R.id.fragment_onboarding_touch_delegate);
    backgroundLayout = root.findViewById(R.id.fragment_onboarding_background);
    // first is the string resource for the hint and second chooses below (true) or above; null
    // means no hint view is created.
    Pair<Integer, Boolean> info = getTargetInfo();
    if (info != null) {
      tooltipView = OnboardingFragment.createHintView(container.getContext(), info.first);
      RelativeLayout mainContainer = root.findViewById(R.id.fragment_onboarding_layout);
      mainContainer.addView(tooltipView);
    }
    // At attach time updatePosition returned early because backgroundLayout was still null;
    // calling it here, after the views are bound, is what first positions the highlight.
    updatePosition();
    root.setOnTouchListener((v, event) -> onTouchConsumed(v, event));
    return root;
  }

  @Override
  public void checkActivityReady() {
    super.checkActivityReady();
    if (getActivity() != null && !getActivity().isFinishing()) {
      // Runs from onAttach, before the view exists, so this lookup fills anchorView for the later
      // createContentView call.
      anchorView = new WeakReference<>(findAnchorView());
      updatePosition();
    }
  }

  /**
   * Maps the anchor's center into overlay coordinates, draws the highlight, sizes the touch
   * delegate and places the hint. Example with radius 60: an anchor at screen (100, 300), 80x40,
   * with a 24 px status bar gives center (140, 296), delegate margins (80, 236) and size 120x120;
   * a hint below starts at y 356.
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
    // Screen coordinates include the status bar; subtracting its height gives the y used inside
    // the overlay layout.
    int centerY = location[1] + halfHeight - sbh;
    // The default getVerticalOffset returns -1, which takes the else branch below.
    float radius = getVerticalOffset();
    backgroundLayout.highlightCircle(centerX, centerY, radius);
    backgroundLayout.invalidate();
    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) touchDelegate.getLayoutParams();
    if (radius > 0) {
      params.leftMargin = (int) (centerX - radius);
      params.topMargin = (int) (centerY - radius);
      params.width = params.height = (int) (radius * 2);
    } else {
      // Without a radius the delegate keeps its own size and is only centered.
      params.leftMargin = centerX - ((params.width > 0 ? params.width : touchDelegate.getMeasuredWidth()) / 2);
      params.topMargin = centerY - ((params.height > 0 ? params.height : touchDelegate.getMeasuredHeight()) / 2);
    }
    touchDelegate.setLayoutParams(params);
    touchDelegate.setOnClickListener(v -> onDelegateClick(v));
    if (tooltipView != null) {
      // AT_MOST caps the hint at this width and UNSPECIFIED lets it grow to its text height, which
      // the above-placement needs before it can subtract it.
      int width = ScreenInsets.getInstance(getContext()).getWidthOrMinSide(false);
      int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
      int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
      tooltipView.measure(widthSpec, heightSpec);
      ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tooltipView.getLayoutParams();
      int radiusHeight = params.height > 0 ? params.height : touchDelegate.getMeasuredHeight();
      if (getTargetInfo().second) {
        // The flag puts the tooltip below the delegate, otherwise directly above it, using the
        // delegate's height as the gap.
        p.topMargin = centerY + radiusHeight / 2;
      } else {
        p.topMargin = centerY - radiusHeight / 2 - tooltipView.getMeasuredHeight();
      }
      tooltipView.setLayoutParams(p);
      tooltipView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      // The current value, false, is the fallback when the argument is absent.
      overlayParent = getArguments().getBoolean("onb_arg_ocl_parent", overlayParent);
    }
  }

  public abstract String getPrefKey();

  /* radius of the circular highlight; non-positive keeps the touch delegate's own size */
  public float getVerticalOffset() {
    return -1;
  }

  public abstract View findAnchorView();

  public abstract Pair<Integer, Boolean> getTargetInfo();

  @Override
  public void onResume() {
    super.onResume();
    // Retries the lookup when attach time found no anchor.
    if (anchorView.get() == null && getActivity() != null && !getActivity().isFinishing()) {
      anchorView = new WeakReference<>(findAnchorView());
      updatePosition();
    }
    // With a view and an anchor the overlay dismisses itself after 5000 ms; otherwise it is
    // removed at once without fading.
    if (getView() != null && anchorView.get() != null) getView().postDelayed(this::dismiss, 5000);
    else hideWithAnimation(false);
  }
}
