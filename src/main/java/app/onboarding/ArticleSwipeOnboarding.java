/*
 * Demonstrates that article pages can be swiped by fake-dragging the host activity's article
 * ViewPager over a blank full-screen overlay. show() checks eligibility and puts this fragment in
 * the full-screen container. checkActivityReady() keeps the pager in a weak reference, and
 * onResume() starts animateSwipe with first set to true. When each swipe animation ends, it posts
 * a release of the fake drag and a next step that either runs a second, shorter swipe or hides the
 * overlay. A touch on the overlay, or detaching, cancels the animator, ends any fake drag and
 * removes the pending step.
 */
package app.onboarding;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.activity.ArticleActivity;

public class ArticleSwipeOnboarding extends OnboardingFragment {
    /**
     * True only while this hint's key is not recorded as shown and onboarding is enabled for the
     * context.
     */
    public static boolean isSwipeEnabled(Context context) {
        return !OnboardingFragment.wasShown(KEY, context) && OnboardingFragment.isOnboardingEnabled(context);
    }

    /**
     * Any touch aborts the demo. Cancelling the animator first runs its cancel listener, which
     * detaches the listeners so no end callback can chain a further step.
     */
    private boolean onSwipeTouch(View view, MotionEvent ev) {

        if(this.swipeAnimator != null) {
            this.swipeAnimator.cancel();
        }

        ViewPager pager = this.pagerRef.get();

        if(pager != null && pager.isFakeDragging()) {
            // Any exception from ending the drag is swallowed so that removing the pending step
            // and dismissing still happen.
            try {
                pager.endFakeDrag();
            } catch (Exception ignored) {
            }
        }

        // Removing nextStepRunnable stops a queued second swipe or hide from firing after
        // dismissal.
        if(pager != null && this.nextStepRunnable != null) {
            pager.removeCallbacks(this.nextStepRunnable);
        }

        this.dismiss();

        // Returning false leaves the touch unconsumed by this listener.
        return false;
    }

    public static boolean show(ArticleActivity activity) {
        // Returns false without adding the fragment when the activity is finishing, the hint is
        // ineligible, or a test environment is detected.
        if (activity.isFinishing() || !isSwipeEnabled(activity) || OnboardingFragment.isTestEnvironment()) {
            return false;
        }

        Fragment fragment = new ArticleSwipeOnboarding();

        // Replaces whatever occupies the shared full-screen container. Unlike the other hints,
        // this uses commit(), which throws if the activity has already saved its state.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.activity_pelbetro_fullscreen_container, fragment, ArticleSwipeOnboarding.class.getSimpleName())
                .commit();

        // The caller receives markShown's result rather than a fixed true.
        return OnboardingFragment.markShown(KEY);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_onboarding_empty, container, false);

        // Every touch on the empty overlay goes to onSwipeTouch, which dismisses it.
        rootView.setOnTouchListener((v, e) -> onSwipeTouch(v, e));

        return rootView;
    }

    @Override
    public void checkActivityReady() {
        super.checkActivityReady();

        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // The pager is looked up once the activity is ready and held weakly, so this fragment does
        // not keep it alive. The cast assumes article_pager is a ViewPager.
        this.pagerRef = new WeakReference<>((ViewPager) this.getActivity().findViewById(R.id.article_pager));
    }

    @Override
    public void onDetach() {
        // Same cleanup as onSwipeTouch, without dismissing.
        if(this.swipeAnimator != null) {
            this.swipeAnimator.cancel();
        }

        ViewPager pager = this.pagerRef.get();

        if(pager != null && pager.isFakeDragging()) {
            try {
                pager.endFakeDrag();
            } catch (Exception ignored) {
            }
        }

        if(pager != null && this.nextStepRunnable != null) {
            pager.removeCallbacks(this.nextStepRunnable);
        }

        // Clearing the reference makes the posted release runnable and any late listener callback
        // see null and do nothing.
        this.pagerRef = new WeakReference<>(null);

        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        // If pagerRef is still empty here, animateSwipe receives null and dismisses at once.
        this.animateSwipe(this.pagerRef.get(), true);
    }

    /**
     * Animates an integer from 0 to a fraction of the pager width and feeds each step into
     * fakeDragBy. For example, with a width of 1080 px the first pass drags 360 px over 800 ms
     * after a 400 ms delay, and the second drags 180 px over 400 ms with no delay.
     */
    public final void animateSwipe(ViewPager pager, boolean first) {
        if (pager == null) {
            this.dismiss();

            return;
        }
        // Integer division: a width below 3 (or 6) gives a distance of 0, so the drag does not
        // move.
        int distance = pager.getWidth() / (first ? 3 : 6);

        this.swipeAnimator = ValueAnimator.ofInt(0, distance);

        this.swipeAnimator.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Detaching the listeners means this finished animator fires no further callbacks.
                animation.removeAllListeners();

                ViewPager pager = pagerRef.get();

                // Ends the chain quietly when the pager, the fragment's view or the activity is
                // gone or finishing.
                if (pager == null || ArticleSwipeOnboarding.this.getView() == null || ArticleSwipeOnboarding.this.getActivity() == null || ArticleSwipeOnboarding.this.getActivity().isFinishing()) {
                    return;
                }

                // The fake drag is released 300 ms after the motion stops, which hands the pager
                // back to its own settling.
                pager.postDelayed(() -> {
                    ViewPager current = pagerRef.get();

                    if (current != null && current.isFakeDragging()) {
                        try {
                            current.endFakeDrag();
                        } catch (Exception ignored) {
                        }
                    }
                }, 300);

                // The captured first flag picks the step: the first pass chains the shorter second
                // swipe, and the second pass hides the overlay with checkShowTime set to true.
                nextStepRunnable = () -> {
                    if (first) {
                        ArticleSwipeOnboarding.this.animateSwipe(pagerRef.get(), false);
                    } else {
                        ArticleSwipeOnboarding.this.hideWithAnimation(true);
                    }
                };

                // Waits 1500 ms before the second swipe and 600 ms before hiding. The step is
                // posted on the pager, so onSwipeTouch and onDetach can remove it with
                // removeCallbacks.
                pager.postDelayed(nextStepRunnable, first ? 1500 : 600);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // On cancel, only the fake drag is ended and no next step is scheduled.
                animation.removeAllListeners();

                ViewPager pager = pagerRef.get();

                if (pager != null && pager.isFakeDragging()) {
                    try {
                        pager.endFakeDrag();
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                // The fake drag begins when the animator actually starts, after any start delay,
                // and only if no drag is already in progress.
                ViewPager pager = pagerRef.get();

                if (pager != null && !pager.isFakeDragging()) {
                    pager.beginFakeDrag();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        this.swipeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Holds the previous animated value so that each update drags only by the delta. Each
            // animateSwipe call creates a new listener starting at 0. For example, values 0, 40
            // and 95 drag by -40 and then -55 px. The negative offset raises the scroll position
            // toward the next page.
            public int lastValue = 0;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                int value = (Integer) animation.getAnimatedValue();
                int diff = value - lastValue;

                this.lastValue = value;

                ViewPager pager = pagerRef.get();

                if(pager != null && pager.isFakeDragging()) {
                    try {
                        pager.fakeDragBy(-1f * diff);
                    } catch (Exception ignored) {
                    }
                }
            }
        });

        // The first pass is slower and delayed; the follow-up is half as long and immediate.
        this.swipeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        this.swipeAnimator.setDuration(first ? 800 : 400);
        this.swipeAnimator.setStartDelay(first ? 400 : 0);
        this.swipeAnimator.start();
    }

    @Override
    public String getKey() {
        return KEY;
    }

    /**
     * Shared by the lifecycle methods and the animator callbacks; it holds null until
     * checkActivityReady runs and again after onDetach.
     */
    public WeakReference<ViewPager> pagerRef = new WeakReference<>(null);
    public ValueAnimator swipeAnimator = null;
    /**
     * Kept as a field so the same instance can be removed from the pager's queue.
     */
    private Runnable nextStepRunnable = null;

    /**
     * Key passed to wasShown and markShown for this hint.
     */
    public static final String KEY = "art_swipe";
}
