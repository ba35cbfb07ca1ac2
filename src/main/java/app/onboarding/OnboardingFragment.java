/*
 * Base for onboarding overlays: it tracks which hints were shown, builds their hint text views,
 * fades each overlay in and out, and removes it from the fragment manager. Shown state lives in
 * two places: a process-wide in-memory set, and an int per key in a private preferences file,
 * where -1 or absence means not shown. Subclasses supply the content view and key. The view starts
 * transparent and fades in over 200 ms, attach marks the key as opened, and stop or dismiss
 * removes the fragment.
 */
package app.onboarding;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import androidx.preference.PreferenceManager;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import app.analytics.tracking.EventTracker;
import app.util2.DarkModeHelper;

import pl.pelbetro.mobile.R;

public abstract class OnboardingFragment extends Fragment {
  /**
   * Process-wide and unsynchronized; keys added here count as shown until the process ends but are
   * not persisted.
   */
  public final static HashSet<String> shownKeys = new HashSet<>();
  /**
   * Set lazily by isTestEnvironment; null means it has not been checked yet.
   */
  public static AtomicBoolean testMode = null;

  public static boolean isOnboardingEnabled(Context context) {
    // Read from the default preferences, not the onboarding file; true when the key is absent.
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_on_borading", true);
  }

  public static int getOpenedCount(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context).getInt("opened", 0);
  }

  public static SharedPreferences getPrefs(Context context) {
    return context.getSharedPreferences("onboarding", Context.MODE_PRIVATE);
  }

  public static boolean wasShown(String key, Context context) {
    int count = getShownCount(key, context);
    // Example: a key never saved reads -1, so it counts as shown only if markShown added it in
    // this process; a saved count of 0 or more counts as shown.
    return shownKeys.contains(key) || count >= 0;
  }

  public static int getShownCount(String key, Context context) {
    return getPrefs(context).getInt(key, -1);
  }

  /* onboarding is suppressed when Espresso is on the classpath */
  public static synchronized boolean isTestEnvironment() {
    if (testMode == null) {
      boolean val;
      try {
        // Looking the class up by name avoids a compile-time dependency on the test library.
        Class.forName("androidx.test.espresso.Espresso");
        val = true;
      } catch (ClassNotFoundException ignored) {
        val = false;
      }
      testMode = new AtomicBoolean(val);
    }
    return testMode.get();
  }

  /**
   * Only updates the in-memory set; it returns true in every case, which showIfNeeded passes on.
   */
  public static boolean markShown(String key) {
    shownKeys.add(key);
    return true;
  }

  public static TextView createHintView(Context ctx, int cStringId) {
    TextView v = new TextView(ctx);
    v.setText(ctx.getText(cStringId));
    // Starts invisible; the click-indication overlays make it visible after measuring and
    // positioning it.
    v.setVisibility(View.INVISIBLE);
    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    v.setLayoutParams(p);
    v.setGravity(Gravity.CENTER_HORIZONTAL);
    v.setTextColor(ctx.getResources().getColor(R.color.onboarding_text));
    v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    if (DarkModeHelper.INSTANCE.isSystemNightActive(ctx.getResources())) {
      // Shadow with a 3 px blur, offset 5 px right and down, added only while system night mode is
      // active.
      v.setShadowLayer(3f, 5f, 5f, ctx.getResources().getColor(R.color.background_hc));
    }
    v.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL), Typeface.NORMAL);
    int p2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, ctx.getResources().getDisplayMetrics());
    v.setPadding(p2, p2, p2, p2);
    return v;
  }

  public static void saveOpenedState(boolean opened, String key, Context context) {
    // Opening stores the current opened count, which wasShown reads as shown when it is 0 or more;
    // passing false stores -1, which resets the key to not shown unless the in-memory set has it.
    int cVal = opened ? getOpenedCount(context) : -1;
    getPrefs(context).edit().putInt(key, cVal).apply();
  }

  public abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

  /**
   * Called from both onAttach overloads; the Context overload in the support library forwards to
   * the Activity one when the host is an activity, so this may run twice per attach.
   */
  public void checkActivityReady() {
    if (getActivity() != null && !getActivity().isFinishing()) {
      markOpened();
    }
  }

  public void dismiss() {
    hideWithAnimation(true);
  }

  /**
   * With fade and no fade already running, this tags the view, plays a 200 ms fade-out and removes
   * the fragment when it ends. Without fade, without a view, or when the tag shows a fade is
   * already running, the fragment is removed at once. commitAllowingStateLoss lets the removal
   * happen after state was saved, as it can from onStop.
   */
  public void hideWithAnimation(boolean fade) {
    if (!isAdded() || getActivity() == null || getActivity().isFinishing()) return;
    if (getView() != null && getView().getTag() == null && fade) {
      getView().setTag("animating");
      Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
      fadeOut.setDuration(200);
      fadeOut.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          try {
            // The fragment may have been detached during the 200 ms, so the state is checked
            // again; exceptions from the removal are ignored.
            if (isAdded() && getActivity() != null && !getActivity().isFinishing()) getActivity().getSupportFragmentManager().beginTransaction().remove(OnboardingFragment.this).commitAllowingStateLoss();
          } catch (Exception ignored) {
          }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
      });
      getView().startAnimation(fadeOut);
    } else getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
  }

  public final void markOpened() {
    if (getKey() != null && getActivity() != null) {
      saveOpenedState(true, getKey(), getActivity());
    }
  }

  public final void markCompleted(String key, boolean completed) {
    Activity activity = getActivity();
    // The application is cast to EventTracker, and tracking is skipped when the activity is absent
    // or finishing.
    EventTracker app = activity != null && !activity.isFinishing() ? (EventTracker) activity.getApplication() : null;
    if (app != null) app.trackOnboardingAction(key, completed);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    checkActivityReady();
  }

  @Override
  @NonNull
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Final, so every subclass view starts transparent; onViewCreated then animates alpha to 1.
    View v = createContentView(inflater, container, savedInstanceState);
    v.setAlpha(0f);
    return v;
  }

  @Override
  public void onDetach() {
    // Runs before super.onDetach so getActivity still returns the host when the state is saved.
    markOpened();
    super.onDetach();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Leaving the screen removes the overlay without animation.
    hideWithAnimation(false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
    a.setDuration(200);
    a.addUpdateListener(v -> view.setAlpha((Float) v.getAnimatedValue()));
    a.start();
  }

  public abstract String getKey();

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    checkActivityReady();
  }
}
