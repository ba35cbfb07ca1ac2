package pl.pelbetro.mobile.widgets.bounded;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.StyleableAttrs;

import pl.pelbetro.mobile.R;

/**
 * Note that constraining this view's width or height by more than its dimensions
 * in the xml will have no effect.
 */
public class BoundedLinearLayout extends LinearLayout {

    /**
     * Size cap in pixels; values of 0 or below mean no width bound.
     */
    public int boundedWidth = 0;
    public int boundedHeight = 0;

    /**
     * Constructor that is called when inflating a view from XML.
     * This is called when a view is being constructed from an XML file, supplying attributes
     * that were specified in the XML file.
     */
    public BoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(attrs);

    }

    /**
     * Perform inflation from XML and apply a class-specific base style. This constructor
     * of View allows subclasses to use their own base style when they are inflating.
     */
    public BoundedLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(attrs);

    }

    /**
     * Returns without change when attrs is null; each bound is overwritten only if its XML
     * attribute exists.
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

        // The TypedArray must be recycled once both values are read.
        attributes.recycle();
    }

    /**
     * Constructor used when the view is created in code, with no bounding.
     */
    public BoundedLinearLayout(Context context) {
        // Both bounds are 0, giving unmodified LinearLayout measuring.
        this(context, 0, 0);
    }

    /**
     * Constructor that is used when the view is created programmatically.
     * Sets boundedWidth and boundedHeight to specified values. 0 means no bounding.
     */
    public BoundedLinearLayout(Context context, int boundedWidth, int boundedHeight) {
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
        // Shrinks only, never enlarges. For example, a bound of 300 with a spec of 500 gives 300;
        // with a spec of 200 it stays at 200.
        if (boundedWidth > 0 && boundedWidth < reportedWidth) {
            // Reuses the parent's mode, so with UNSPECIFIED (size commonly 0) the cap never
            // triggers.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(boundedWidth, MeasureSpec.getMode(widthMeasureSpec));
        }

        // account for the bounded height if we need to
        int reportedHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (boundedHeight > 0 && boundedHeight < reportedHeight) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(boundedHeight, MeasureSpec.getMode(heightMeasureSpec));
        }

        // Weights and children are resolved against the capped specs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Applies from the next measure onward; pair it with requestLayout() for an immediate update.
     */
    public void setBoundedHeight(int boundedHeight) {
        this.boundedHeight = boundedHeight;
    }

    public void setBoundedWidth(int boundedWidth) {
        this.boundedWidth = boundedWidth;
    }
}
