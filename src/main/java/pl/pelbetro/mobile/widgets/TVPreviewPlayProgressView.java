package pl.pelbetro.mobile.widgets;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class TVPreviewPlayProgressView extends View {
    public Paint trackPaint;
    public Paint progressPaint;
    public Paint shadowPaint;
    public float strokeWidth;
    public float radius;
    public int viewWidth;
    public int viewHeight;
    public float triangleSize;
    public float blurRadius;
    public final RectF arcBounds = new RectF();
    public final Path trianglePath = new Path();
    public float progress = 0f; // 0.0 to 1.0

    // Constructors for programmatic creation, XML inflation
    public TVPreviewPlayProgressView(Context context) {
        super(context);
        initPaints();
    }

    public TVPreviewPlayProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public TVPreviewPlayProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    /**
     * Initializes Paint objects with desired styling.
     */
    public final void initPaints() {
        triangleSize = TypedValue.
                applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getContext().getResources().getDisplayMetrics());
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getContext().getResources().getDisplayMetrics());

        // The blur spreads one stroke width outward; the same amount is later taken off the radius
        // so the glow is not clipped.
        blurRadius = strokeWidth; // For the shadow blur effect

        // Custom shadow stroke (i.e. stroke that has a shadow)
        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(Color.BLACK);
        shadowPaint.setStyle(Paint.Style.STROKE);
        // OUTER blur draws only outside the shape, which gives a halo behind the track and
        // triangle instead of a blurred copy over them.
        shadowPaint.setMaskFilter(new android.graphics.BlurMaskFilter(blurRadius, android.graphics.BlurMaskFilter.Blur.OUTER));

        // Paint for the track (grey circle)
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(Color.parseColor("#cccccc"));
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);

        // Paint for the progress (white arc)
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(Color.WHITE);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw the shadow/stroke behind the circle
        canvas.drawCircle(viewWidth / 2f, viewHeight / 2f, radius, shadowPaint);

        // Draw the shadow/stroke behind the triangle
        canvas.drawPath(trianglePath, shadowPaint);

        // Draw the track (background circle)
        canvas.drawCircle(viewWidth / 2f, viewHeight / 2f, radius, trackPaint);

        // Draw the progress arc
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStyle(Paint.Style.STROKE);
        // The arc starts at 270 degrees, the top of the circle, and sweeps clockwise; progress
        // 0.25 gives a 90 degree sweep.
        canvas.drawArc(arcBounds, 270, progress * 360, false, progressPaint);

        // Draw the play icon - triangle
        progressPaint.setStrokeWidth(1);
        progressPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(trianglePath, progressPaint);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Geometry is only rebuilt when the bounds actually changed; onSizeChanged also rebuilds
        // it.
        if (changed) {
            updateGeometry();
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Called when the view's size changes at runtime
        updateGeometry();
    }

    /**
     * Recalculates the view's dimensions and paths based on its current size.
     */
    public final void updateGeometry() {
        // The circle uses the smaller of the view's width and height.
        viewWidth = getWidth();
        viewHeight = getHeight();
        // The stroke half and blur are inset so the whole ring fits; for a 100x80 px view with a 4
        // px stroke, radius = 40 - 2 - 4 = 34.
        radius = Math.min(viewWidth, viewHeight) / 2 - (strokeWidth / 2f) - blurRadius;

        // Calculate the bounding rectangle for the drawArc() method
        arcBounds.set(
                viewWidth / 2f - radius,
                viewHeight / 2f - radius,
                viewWidth / 2f + radius,
                viewHeight / 2f + radius
        );

        // Build the triangle path
        // One side of equilateral triangle (size - width/height)
        float side = triangleSize;
        // To achieve equilateral triangle shape
        float virtualHeight = (float) (side * Math.sqrt(3) / 2);
        // Additional padding around the icon visualy adjusted
        float pad = side / 6;
        // The triangle points right and has side triangleSize: two vertices sit on a vertical edge
        // and the tip lies sqrt(3)/2 * side to the right.
        PointF vertex1 = new PointF(pad, 0);
        PointF vertex2 = new PointF(pad, side);
        PointF vertex3 = new PointF(pad + virtualHeight, side / 2);

        // The offsets center the side-by-side box, while pad moves the shape right so it looks
        // optically centered; 18 px gives a pad of 3.
        float dy = (viewHeight - side) / 2;
        float dx = (viewWidth - side) / 2;

        trianglePath.reset();
        trianglePath.moveTo(vertex1.x + dx, vertex1.y + dy);
        trianglePath.lineTo(vertex2.x + dx, vertex2.y + dy);
        trianglePath.lineTo(vertex3.x + dx, vertex3.y + dy);
        trianglePath.lineTo(vertex1.x + dx, vertex1.y + dy); // Close the path
        trianglePath.close();
    }

    /**
     * Sets the playing progress as the ratio of the position to the duration.
     * A non-positive duration resets the progress to zero.
     *
     * @param progress The current playing position.
     * @param duration The total duration.
     */
    public void setPlayingProgress(long progress, long duration) {
        if (duration <= 0) {
            this.progress = 0.0f;
        } else {
            // The ratio is not clamped, so a position past the duration gives a sweep above 360
            // degrees.
            this.progress = (float) progress / duration;
        }
        invalidate(); // Redraw the view
    }
}
