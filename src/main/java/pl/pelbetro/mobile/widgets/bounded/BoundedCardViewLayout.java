package pl.pelbetro.mobile.widgets.bounded;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

import app.StyleableAttrs;

import pl.pelbetro.mobile.R;

/**
 * Note that constraining this view's width or height by more than its dimensions
 * in the xml will have no effect.
 */
public class BoundedCardViewLayout extends CardView {

    /**
     * Size cap in pixels; 0 or any negative value means the width is left unbounded.
     */
    public int boundedWidth = 0;
    public int boundedHeight = 0;

    /**
     * Constructor that is called when inflating a view from XML.
     * This is called when a view is being constructed from an XML file, supplying attributes
     * that were specified in the XML file.
     */
    public BoundedCardViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(attrs);

    }

    /**
     * Perform inflation from XML and apply a class-specific base style. This constructor
     * of View allows subclasses to use their own base style when they are inflating.
     */
    public BoundedCardViewLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(attrs);
    }

    /**
     * A null attrs leaves both bounds as they are; XML values override the field defaults only
     * when the attribute is present.
     */
    public final void loadAttributes(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        // load the styled attributes and set their properties
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, StyleableAttrs.BoundedViewGroup);

        // boundedWidth
        boundedWidth = attributes.getDimensionPixelSize(R.styleable.BoundedViewGroup_boundedWidth, boundedWidth);

        // boundedHeight
        boundedHeight = attributes.getDimensionPixelSize(R.styleable.BoundedViewGroup_boundedHeight, boundedHeight);

        // The TypedArray must be recycled after reading, and must not be used afterwards.
        attributes.recycle();
    }

    /**
     * Constructor used when the view is created in code, with no bounding.
     */
    public BoundedCardViewLayout(Context context) {
        // Passing 0 for both bounds means measuring behaves exactly like a plain CardView.
        this(context, 0, 0);
    }

    /**
     * Constructor that is used when the view is created programmatically.
     * Sets boundedWidth and boundedHeight to specified values. 0 means no bounding.
     */
    public BoundedCardViewLayout(Context context, int boundedWidth, int boundedHeight) {
        super(context);
        this.boundedWidth = boundedWidth;
        this.boundedHeight = boundedHeight;
    }

    public int getBoundedHeight() {
        return boundedHeight;
    }

    public int getBoundedWidth() {
        return boundedWidth;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // account for the bounded width if we need to
        int reportedWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Only shrinks the offered size; a bound at or above the parent's size changes nothing.
        // For example, a bound of 300 against a spec of 500 gives 300, while a bound of 600 leaves
        // it at 500.
        if (boundedWidth > 0 && boundedWidth < reportedWidth) {
            // Keeps the parent's mode, so with UNSPECIFIED (size often 0) no bound applies, and
            // with EXACTLY the view is forced to the bound.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(boundedWidth, MeasureSpec.getMode(widthMeasureSpec));
        }

        // account for the bounded height if we need to
        int reportedHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (boundedHeight > 0 && boundedHeight < reportedHeight) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(boundedHeight, MeasureSpec.getMode(heightMeasureSpec));
        }

        // The adjusted specs must reach super so that children are measured against the capped
        // size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Takes effect on the next measure pass only; callers need requestLayout() to see it now.
     */
    public void setBoundedHeight(int boundedHeight) {
        this.boundedHeight = boundedHeight;
    }

    public void setBoundedWidth(int boundedWidth) {
        this.boundedWidth = boundedWidth;
    }
}
