/*
 * Image view that shows a pointer icon, starts invisible and is animated by its callers. Each
 * animation method returns how long it takes, so a caller can schedule the next step after it
 * ends.
 */
package pl.pelbetro.mobile.widgets.onboarding;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import pl.pelbetro.mobile.R;

public class OnboardingPointer extends AppCompatImageView {
    public OnboardingPointer(Context context) {
        super(context);
        initView();
    }

    public OnboardingPointer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public OnboardingPointer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public final void initView() {
        setAlpha(0);
        setScaleType(ScaleType.CENTER_INSIDE);
        setImageResource(R.drawable.ic_onboarding_pointer);
    }

    public long pulse(long delay) {
        setScaleX(1);
        setScaleY(1);
        setAlpha(1f);

        // Grows to twice its size while fading to 0.6 over 1500 ms after the delay. The return
        // value is the time the pulse finishes, so a delay of 500 gives 2000.
        animate().scaleX(2f).scaleY(2f).alpha(.6f).setDuration(1500).setStartDelay(delay).start();
        return delay + 1500;
    }

    public long fadeIn(boolean fast) {
        int duration = fast ? 0 : 300;
        animate().alpha(1).setDuration(duration).start();
        return duration;
    }

    public long fadeOut(boolean fast) {
        int duration = fast ? 0 : 300;
        animate().alpha(0).setDuration(duration).start();
        return duration;
    }

    @Override
    public void onDetachedFromWindow() {
        // Stops any running animation so it does not keep going on a detached view.
        animate().cancel();
        super.onDetachedFromWindow();
    }
}
