package pl.pelbetro.mobile.widgets.bounded;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import app.StyleableAttrs;

import pl.pelbetro.mobile.R;

/**
 * Note that constraining this view's width or height by more than its dimensions
 * in the xml will have no effect.
 */
public class BoundedFrameLayout extends FrameLayout {

    /**
     * Size cap in pixels; 0 or any negative value leaves the width unbounded.
     */
    public int boundedWidth = 0;
    public int boundedHeight = 0;

    /**
     * Constructor that is called when inflating a view from XML.
     * This is called when a view is being constructed from an XML file, supplying attributes
     * that were specified in the XML file.
     */
    public BoundedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(attrs);

    }

    /**
     * Perform inflation from XML and apply a class-specific base style. This constructor
     * of View allows subclasses to use their own base style when they are inflating.
     */
    public BoundedFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(attrs);

    }

    /**
     * A null attrs keeps the current bounds; XML values replace the defaults only when they are
     * given.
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

        // The TypedArray is recycled here and must not be read after this point.
        attributes.recycle();
    }

    /**
     * Constructor used when the view is created in code, with no bounding.
     */
    public BoundedFrameLayout(Context context) {
        // Both bounds at 0, so this measures like an ordinary FrameLayout.
        this(context, 0, 0);
    }

    /**
     * Constructor that is used when the view is created programmatically.
     * Sets boundedWidth and boundedHeight to specified values. 0 means no bounding.
     */
    public BoundedFrameLayout(Context context, int boundedWidth, int boundedHeight) {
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
        // The cap applies only when it is smaller than the offered size. A bound of 300 against a
        // spec of 500 yields 300; a bound of 600 leaves 500.
        if (boundedWidth > 0 && boundedWidth < reportedWidth) {
            // The original mode is kept: an EXACTLY spec forces the bound size, and an UNSPECIFIED
            // spec (size usually 0) skips the cap.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(boundedWidth, MeasureSpec.getMode(widthMeasureSpec));
        }

        // account for the bounded height if we need to
        int reportedHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (boundedHeight > 0 && boundedHeight < reportedHeight) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(boundedHeight, MeasureSpec.getMode(heightMeasureSpec));
        }

        // Children are measured against the capped specs passed here.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Has no effect until the next layout pass; call requestLayout() to apply it at once.
     */
    public void setBoundedHeight(int boundedHeight) {
        this.boundedHeight = boundedHeight;
    }

    public void setBoundedWidth(int boundedWidth) {
        this.boundedWidth = boundedWidth;
    }
}
