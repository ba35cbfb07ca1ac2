/*
 * Plays a pinch-zoom hint over the gallery: two pointer views start together and slide diagonally
 * apart while fading, three times, then the overlay fades away. onResume schedules the first pulse
 * after 500 ms; each pulse's end listener fades the pointers and posts the next one. The single
 * pendingPulse field holds whichever post is waiting, so stopHandlers and hideWithAnimation can
 * cancel it. Any touch cancels the animation and dismisses the hint.
 */
package app.onboarding;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.activity.GalleryActivity;
import pl.pelbetro.mobile.widgets.onboarding.OnboardingPointer;

public class GalleryPinchZoomFragment extends OnboardingFragment {
  /**
   * The running pulse; every startPulse call replaces it, so only the latest one can be cancelled.
   */
  public ValueAnimator animator = null;
  public OnboardingPointer pointer1, pointer2;
  private Runnable pendingPulse = null;

  public GalleryPinchZoomFragment() {
  }

  /**
   * Returns false, so the listener does not consume the touch.
   */
  private boolean onTouchCancel(View v, MotionEvent event) {
    if (animator != null) animator.cancel();
    dismiss();
    return false;
  }

  /**
   * Pointer 1 moves right and up, and pointer 2 moves left and down by the same amount. Alpha
   * falls linearly with play time, independent of the interpolator: at 500 of 1000 ms it is 0.5.
   */
  private void applyPulseFrame(ValueAnimator a) {
    int v = (Integer) a.getAnimatedValue();
    pointer1.setTranslationX(v);
    pointer1.setTranslationY(-v);
    pointer2.setTranslationX(-v);
    pointer2.setTranslationY(v);
    float alpha = Math.max(1 - ((float) a.getCurrentPlayTime() / (float) a.getDuration()), 0f);
    pointer1.setAlpha(alpha);
    pointer2.setAlpha(alpha);
  }

  private void startInitialPulse() {
    startPulse(0);
  }

  /**
   * Shows the hint only once per key: wasShown checks both the in-memory set and the stored count,
   * and markShown records the key for the rest of the process. Returns true only when the fragment
   * was committed.
   */
  public static boolean showIfNeeded(GalleryActivity activity) {
    if (!activity.isFinishing() && !wasShown("gallery_pinch_zoom", activity) && !isTestEnvironment()) {
      activity.getSupportFragmentManager()
          .beginTransaction()
          .replace(R.id.gallery_layout, new GalleryPinchZoomFragment(), GalleryPinchZoomFragment.class.getSimpleName())
          .commit();
      return markShown("gallery_pinch_zoom");
    }
    return false;
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rv = inflater.inflate(R.layout.fragment_onboarding_gallery, container, false);
    pointer1 = rv.findViewById(R.id.fragment_onboarding_gallery_dragpoint1);
    pointer2 = rv.findViewById(R.id.fragment_onboarding_gallery_dragpoint2);
    rv.setOnTouchListener((v, event) -> onTouchCancel(v, event));
    return rv;
  }

  @Override
  public void hideWithAnimation(boolean fade) {
    super.hideWithAnimation(fade);
    // Removing the listeners keeps a later end or cancel callback from posting another pulse; this
    // cleanup runs even when the base method returned early.
    if (animator != null) {
      animator.removeAllUpdateListeners();
      animator.removeAllListeners();
    }
    stopHandlers();
  }

  public final void startPulse(int pulseIndex) {
    if (getView() == null) {
      hideWithAnimation(false);
      return;
    }
    // The spread is a fifth of the overlay's shorter side, for example 216 px on a 1080x1920 view.
    animator = ValueAnimator.ofInt(0, Math.min(getView().getWidth(), getView().getHeight()) / 5);
    animator.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        animation.removeAllListeners();
        // Once the fragment is gone the chain stops here, so no further pulse is posted.
        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) return;
        pointer1.fadeOut(true);
        pointer2.fadeOut(true);
        // Stored in pendingPulse so stopHandlers can remove this post if the hint is hidden within
        // the 500 ms.
        pendingPulse = () -> repeatPulse(pulseIndex);
        getView().postDelayed(pendingPulse, 500);
      }

      @Override
      public void onAnimationCancel(Animator animation) {
        animation.removeAllListeners();
        pointer1.fadeOut(true);
        pointer2.fadeOut(true);
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
      }

      private void repeatPulse(int previousPulse) {
        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) return;
        // previousPulse counts from 0, so three pulses run in total before the fade.
        if (previousPulse >= 2 || getView() == null || getActivity() == null || getActivity().isFinishing()) hideWithAnimation(true);
        else startPulse(previousPulse + 1);
      }
    });
    animator.setInterpolator(new AccelerateDecelerateInterpolator());
    animator.addUpdateListener(a -> applyPulseFrame(a));
    // Each pulse restarts from the center, because the previous one left the pointers at full
    // spread.
    pointer1.setTranslationX(0);
    pointer1.setTranslationY(0);
    pointer2.setTranslationX(0);
    pointer2.setTranslationY(0);
    pointer1.fadeIn(false);
    pointer2.fadeIn(false);
    animator.setDuration(1000);
    // With the 500 ms start delay, each pulse takes about 1.5 s before the 500 ms pause that
    // follows it.
    animator.setStartDelay(500);
    animator.start();
  }

  public final void stopHandlers() {
    Handler h1 = pointer1.getHandler();
    // Removes the pending pulse post from the pointers' handler, typically the shared UI handler,
    // which drops the delayed restart posts.
    if (h1 != null && pendingPulse != null) h1.removeCallbacks(pendingPulse);
    Handler h2 = pointer2.getHandler();
    if (h2 != null && pendingPulse != null) h2.removeCallbacks(pendingPulse);
  }

  @Override
  public void onResume() {
    super.onResume();
    if (getView() != null) {
      if (animator != null) {
        // Listeners are removed before cancel so the cancel callback does not fade the pointers;
        // the sequence then restarts at pulse 0 after 500 ms.
        animator.removeAllUpdateListeners();
        animator.removeAllListeners();
        animator.cancel();
      }
      stopHandlers();
      pendingPulse = () -> startInitialPulse();
      getView().postDelayed(pendingPulse, 500);
    } else hideWithAnimation(false);
  }

  @Override
  public String getKey() {
    // showIfNeeded checks this same key; markOpened stores the opened count under it, and wasShown
    // treats any stored value of 0 or more as shown.
    return "gallery_pinch_zoom";
  }
}
