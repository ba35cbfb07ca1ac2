/*
 * Draws a filled circle in the current color with a MorphArrowDrawable on top, sized as a square
 * and clipped to an oval outline. Play state is the drawable's reversed flag. setPlayingAnimated
 * compares that flag with the request and either runs a 200ms toggle animation or snaps the icon,
 * and SavedState saves and restores the flag. onSizeChanged must run before drawing shows a
 * circle, since it sets the drawable bounds and the width and height that onDraw reads.
 */
package pl.pelbetro.mobile.widgets.speech;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import app.animation.MorphArrowDrawable;

public class PlayPauseView extends FrameLayout {

    public final Paint paint = new Paint();
    public final MorphArrowDrawable iconDrawable = new MorphArrowDrawable(Color.WHITE);

    /**
     * Exposes the fill color as a property so animators can read and write it through getColor and
     * setColor; setColor also redraws.
     */
    public static final Property<PlayPauseView, Integer> COLOR =
            new Property<PlayPauseView, Integer>(Integer.class, "color") {
                @Override
                public Integer get(PlayPauseView object) {
                    return object.getColor();
                }

                @Override
                public void set(PlayPauseView object, Integer value) {
                    object.setColor(value);
                }
            };

    public int color;
    public int width;
    public int height;
    public AnimatorSet animatorSet;

    public PlayPauseView(Context context) {
        super(context);
        initView();
    }

    public PlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public void setPlaying(boolean playing) {
        setPlayingAnimated(playing, true);
    }

    public void setPlayingAnimated(boolean playing, boolean animateToState) {
        // ignore requests while a toggle animation is still running
        if (iconDrawable.isReversed() != playing && (animatorSet == null || !animatorSet.isStarted())) {
            animateToState(animateToState);
        }
    }

    public final void initView() {
        // FrameLayout skips onDraw by default; without this, neither the circle nor the icon would
        // be drawn.
        setWillNotDraw(false);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        // With this view as callback, invalidateSelf calls from the animating drawable reach
        // invalidateDrawable, which accepts them because verifyDrawable recognises iconDrawable.
        iconDrawable.setCallback(this);
    }

    public final void setIconState(boolean playing) {
        if (playing) {
            iconDrawable.setExpanded();
        } else {
            iconDrawable.setCollapsed();
        }
    }

    public void animateToState(boolean animateToState) {
        if (animateToState) {
            // Cancels any earlier set before replacing the reference, so it is not left running
            // alongside the new one.
            if (animatorSet != null) {
                animatorSet.cancel();
            }

            animatorSet = new AnimatorSet();
            Animator toggleAnimator = iconDrawable.createToggleAnimator();

            animatorSet.setInterpolator(new DecelerateInterpolator());
            animatorSet.setDuration(200);
            animatorSet.play(toggleAnimator);

            animatorSet.start();
        } else {
            // Without animation, picks expanded when the drawable is not reversed and collapsed
            // when it is, then redraws.
            setIconState(!iconDrawable.isReversed());
            invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(color);
        // Example: a 100x80 view gets a radius of 40 centred at (50, 40).
        float radius = Math.min(width, height) / 2f;
        canvas.drawCircle(width / 2f, height / 2f, radius, paint);
        iconDrawable.draw(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A square of the smaller offered size: specs of 200 and 120 measure as 120 by 120.
        int size = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Assumes the state came from onSaveInstanceState below; any other Parcelable fails the
        // cast.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        setIconState(savedState.checked);
        invalidate();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.checked = iconDrawable.isReversed();
        return ss;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        iconDrawable.setBounds(0, 0, w, h);
        width = w;
        height = h;
        // The oval outline combined with setClipToOutline crops the view's content to a circle
        // matching its current size.
        setOutlineProvider(new ViewOutlineProvider() {
            @TargetApi(21)
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        setClipToOutline(true);
    }

    private int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    public boolean verifyDrawable(Drawable who) {
        return who == iconDrawable || super.verifyDrawable(who);
    }

    public static class SavedState extends BaseSavedState {
        public boolean checked;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Written after the parent state and read back in the same order by the Parcel
            // constructor; 1 means reversed.
            dest.writeByte((byte) (checked ? 1 : 0));
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        public SavedState(Parcel in) {
            super(in);
            checked = in.readByte() > 0;
        }
    }
}
