package pl.pelbetro.mobile.widgets.bounded;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import app.StyleableAttrs;

import pl.pelbetro.mobile.R;

/**
 * Note that constraining this view's width or height by more than its dimensions
 * in the xml will have no effect.
 */
public class BoundedRelativeLayout extends RelativeLayout {

    /**
     * Size cap in pixels; 0 or a negative value disables bounding of the width.
     */
    public int boundedWidth = 0;
    public int boundedHeight = 0;

    /**
     * Constructor that is called when inflating a view from XML.
     * This is called when a view is being constructed from an XML file, supplying attributes
     * that were specified in the XML file.
     */
    public BoundedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(attrs);

    }

    /**
     * Perform inflation from XML and apply a class-specific base style. This constructor
     * of View allows subclasses to use their own base style when they are inflating.
     */
    public BoundedRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(attrs);

    }

    /**
     * A null attrs leaves the bounds unchanged; missing XML attributes keep the current field
     * values.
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

        // Recycling returns the TypedArray; it must not be touched afterwards.
        attributes.recycle();
    }

    /**
     * Constructor used when the view is created in code, with no bounding.
     */
    public BoundedRelativeLayout(Context context) {
        // Zero bounds, so measuring matches a plain RelativeLayout.
        this(context, 0, 0);
    }

    /**
     * Constructor that is used when the view is created programmatically.
     * Sets boundedWidth and boundedHeight to specified values. 0 means no bounding.
     */
    public BoundedRelativeLayout(Context context, int boundedWidth, int boundedHeight) {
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
        // Applied only when the bound is below the offered size. A bound of 300 against 500 gives
        // 300; against 250 it stays at 250.
        if (boundedWidth > 0 && boundedWidth < reportedWidth) {
            // The mode is preserved; an UNSPECIFIED spec usually carries size 0, so no cap
            // applies.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(boundedWidth, MeasureSpec.getMode(widthMeasureSpec));
        }

        // account for the bounded height if we need to
        int reportedHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (boundedHeight > 0 && boundedHeight < reportedHeight) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(boundedHeight, MeasureSpec.getMode(heightMeasureSpec));
        }

        // Relative positioning is computed against the capped specs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Only read during onMeasure; requestLayout() is needed for the new value to show.
     */
    public void setBoundedHeight(int boundedHeight) {
        this.boundedHeight = boundedHeight;
    }

    public void setBoundedWidth(int boundedWidth) {
        this.boundedWidth = boundedWidth;
    }
}
