/*
 * Draws a full-view overlay filled with one colour and cuts a single transparent circle or rounded
 * rectangle out of it, so whatever lies beneath shows through the hole. init reads the fill colour
 * from XML, sets default sizes and prepares the erasing paint. highlightCircle and highlightRect
 * set the shared centre and shape fields, and each one clears the other shape's size. onDraw reads
 * those fields to choose what to cut out, and the highlight methods return the view for chaining
 * without calling invalidate themselves.
 */
package pl.pelbetro.mobile.widgets.onboarding;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import app.StyleableAttrs;

import pl.pelbetro.mobile.R;

public class OnboardingLayout extends View {

    public Paint paint;

    public float centerX = -1;
    public float centerY = -1;
    public RectF rect = new RectF();
    public float radius = -1;
    public float rectWidth = -1;
    public float rectHeight = -1;
    public float cornerRadius = 6;
    public int backgroundColor = 0x000;

    public OnboardingLayout(Context context) {
        super(context);
        init(null);
    }

    public OnboardingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public OnboardingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public final void init(AttributeSet attrSet)
    {
        TypedArray arr = getContext().getTheme().obtainStyledAttributes(attrSet, StyleableAttrs.OnboardingLayout, 0, 0);
        try {
            backgroundColor = arr.getColor(R.styleable.OnboardingLayout_onboardingBackground, backgroundColor);
        } finally {
            arr.recycle();
        }
        // Turns on onDraw and gives the view its own hardware layer, which the CLEAR paint needs
        // so it erases only this view's pixels rather than punching through to the window.
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_HARDWARE, null);

        radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());

        // Paint that punches a transparent hole through the background
        paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }


    public OnboardingLayout highlightCircle(float centerX, float centerY, float radius) {
        this.centerX = centerX;
        this.centerY = centerY;
        if (radius > 0) {
            this.radius = radius;
        }
        this.rectWidth = -1;
        this.rectHeight = -1;
        return this;
    }

    public OnboardingLayout highlightRect(float centerX, float centerY, float rectWidth, float rectHeight) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.rectWidth = rectWidth;
        this.rectHeight = rectHeight;
        this.radius = -1;
        return this;
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(backgroundColor);

        // The negated comparisons also return early when a coordinate is NaN. Until a highlight
        // sets a centre at or above zero, only the fill is drawn.
        if (!(centerX >= 0) || !(centerY >= 0)) {
            return;
        }

        if (radius > 0) {
            canvas.drawCircle(centerX, centerY, radius, paint);
        } else if (rectWidth > 0 && rectHeight > 0) {
            // Example: centre (100, 200) with size 80 by 40 gives left 60, top 180, right 140 and
            // bottom 220.
            rect.left = centerX - rectWidth/2;
            rect.top = centerY - rectHeight/2;
            rect.right = centerX + rectWidth/2;
            rect.bottom = centerY + rectHeight/2;
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        }
    }
}
