/*
 * Paints an optional foreground Drawable on top of this relative layout's background and children,
 * and keeps it in step with the view's drawable state, touch hotspot and animation callbacks. The
 * constructor takes the foreground and padding choices from styled attributes and passes the
 * drawable to setForeground, which attaches it and flags its bounds as stale. onSizeChanged raises
 * the same flag, and draw clears it after recomputing bounds from the current size, so boundsDirty
 * links those three methods. The touch hotspot moves only while touchEnabled is true.
 */
package pl.pelbetro.mobile.widgets.foreground;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;

import app.StyleableAttrs;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.widgets.bounded.BoundedRelativeLayout;

public class ForegroundBoundedRelativeLayout extends BoundedRelativeLayout {

    public Drawable foreground;
    /**
     * Insets used for the foreground bounds when usePadding is true; the constructor copies them
     * from a nine-patch background's padding.
     */
    public final Rect foregroundPadding = new Rect();
    public boolean usePadding = false;
    /**
     * Set on size or foreground change and cleared in draw, so bounds are recomputed only once
     * per change.
     */
    public boolean boundsDirty = false;
    /**
     * When false, onTouchEvent returns false immediately and this view consumes no touches.
     */
    public boolean touchEnabled = true;

    /**
     * No attributes are read here, so there is no foreground until setForeground is called.
     */
    public ForegroundBoundedRelativeLayout(Context context) {
        super(context);
    }

    public ForegroundBoundedRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * With foregroundFromBg true and a background present, the background drawable itself becomes
     * the foreground and foregroundImage is ignored; otherwise foregroundImage is used if it
     * exists.
     */
    public ForegroundBoundedRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray displayOptions = context.obtainStyledAttributes(attrs,
                StyleableAttrs.ForegroundLayout, defStyleAttr, 0);

        final Drawable d = displayOptions.getDrawable(R.styleable.ForegroundLayout_foregroundImage);
        usePadding = displayOptions.getBoolean(R.styleable.ForegroundLayout_foregroundPadding, false);
        boolean fromBg = displayOptions.getBoolean(R.styleable.ForegroundLayout_foregroundFromBg, false);

        // A nine-patch background with padding makes the foreground use the same insets
        if (!usePadding && getBackground() instanceof NinePatchDrawable) {
            NinePatchDrawable npd = (NinePatchDrawable) getBackground();
            // getPadding returns true only if the nine-patch defines padding; without it
            // usePadding stays false.
            if (npd != null && npd.getPadding(foregroundPadding)) {
                usePadding = true;
            }
        }

        Drawable bg = getBackground();

        if (fromBg && bg != null) {
            setForeground(bg);
        } else {
            if (d != null) {
                setForeground(d);
            }
        }

        // Recycled after the last attribute read, once all values are stored in locals or fields.
        displayOptions.recycle();
    }

    /**
     * Updates the hotspot only on ACTION_DOWN, then forwards every event to the superclass handler
     * and returns whether it consumed it.
     */
    public boolean handleForegroundTouch(MotionEvent ev) {
        // Move the foreground's hotspot to the touch point
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            try {
                Drawable d = getForeground();
                if (d != null) {
                    d.setHotspot(ev.getX(), ev.getY());
                }
            } catch (Throwable t) {
            }
        }

        return super.onTouchEvent(ev);
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawing the foreground after super.draw places it over the background and every child.
        super.draw(canvas);

        final Drawable foreground = this.foreground;
        if (foreground != null) {
            if (boundsDirty) {
                boundsDirty = false;

                // Based on the laid-out size. Example: a 300x120 view with insets 8,4,8,4 gets
                // bounds (8,4,292,116); without padding it gets (0,0,300,120).
                final int w = getRight() - getLeft();
                final int h = getBottom() - getTop();

                if (usePadding) {
                    foreground.setBounds(foregroundPadding.left, foregroundPadding.top,
                            w - foregroundPadding.right, h - foregroundPadding.bottom);
                } else {
                    foreground.setBounds(0, 0, w, h);
                }
            }

            foreground.draw(canvas);
        }
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();

        Drawable foreground = this.foreground;
        if (foreground != null && foreground.isStateful()) {
            // Forwards the view's state so a stateful foreground shows pressed, focused and
            // similar states.
            foreground.setState(getDrawableState());
        }
    }

    @Override
    public Drawable getForeground() {
        return foreground;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (foreground != null) {
            // Ends any state transition immediately so the foreground jumps to its final look.
            foreground.jumpToCurrentState();
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        boundsDirty = true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean onTouchEvent(MotionEvent event) {
        // Because of short-circuiting, a disabled touch skips both the hotspot update and the
        // superclass handling.
        return touchEnabled && handleForegroundTouch(event);
    }

    @Override
    public void setForeground(Drawable drawable) {
        // Setting the same drawable again is a no-op. The previous drawable loses its callback and
        // scheduled work, so it can no longer invalidate or animate this view.
        if (foreground != drawable) {
            if (foreground != null) {
                foreground.setCallback(null);
                unscheduleDrawable(foreground);
            }

            foreground = drawable;
            boundsDirty = true;

            if (drawable != null) {
                // A ViewGroup does not run its own draw by default; enabling it is required for
                // the foreground to appear.
                setWillNotDraw(false);
                drawable.setCallback(this);
                if (drawable.isStateful()) {
                    // Syncs state immediately so the new foreground reflects a view already
                    // pressed or focused.
                    drawable.setState(getDrawableState());
                }
            } else {
                setWillNotDraw(true);
            }

            // Ensures bounds are recomputed and the new foreground painted on the next pass.
            requestLayout();
            invalidate();
        }
    }

    public void setTouchEnabled(boolean isEnabled) {
        this.touchEnabled = isEnabled;
    }

    @Override
    public boolean verifyDrawable(Drawable who) {
        // Recognising the foreground lets its invalidation and animation scheduling reach this
        // view.
        return super.verifyDrawable(who) || (who == foreground);
    }

}
