/*
 * Draws two filled four-point shapes that morph between a blockier form at progress 0 and two
 * triangles at progress 1, rotated about the drawable's centre. ObjectAnimator drives progress
 * through the PROGRESS property. createToggleAnimator runs from the current end and flips reversed
 * when done, so successive toggles alternate direction. Sizes are computed in onBoundsChange,
 * which must run before draw for the shapes to be visible.
 */
package app.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Property;

public class MorphArrowDrawable extends Drawable {

    /**
     * Lets ObjectAnimator set progress through setProgress, which also invalidates the drawable.
     */
    public static final Property<MorphArrowDrawable, Float> PROGRESS =
            new Property<MorphArrowDrawable, Float>(Float.class, "progress") {
                @Override
                public Float get(MorphArrowDrawable object) {
                    return object.getProgress();
                }

                @Override
                public void set(MorphArrowDrawable object, Float value) {
                    object.setProgress(value);
                }
            };

    public final Path leftPath = new Path();
    public final Path rightPath = new Path();

    public final Paint paint = new Paint();

    public final RectF bounds = new RectF();

    public float viewWidth;
    public float viewHeight;
    public float arrowSize;

    public float arrowSpacing;
    public float arrowTipOffset;
    public float progress = 1;
    public boolean reversed = true;

    public MorphArrowDrawable(int color) {
        super();

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        this.bounds.set(bounds);
        viewWidth = this.bounds.width();
        viewHeight = this.bounds.height();

        // Every dimension derives from the height. At 48 px, arrowSize is 20, spacing is about
        // 5.88 and the tip offset about 4.52.
        arrowSize = viewHeight / 2.4f;
        arrowSpacing = arrowSize / 3.4f;
        arrowTipOffset = arrowSpacing / 1.3f;
    }

    @Override
    public void draw(Canvas canvas) {
        leftPath.rewind();
        rightPath.rewind();

        float sideLength = arrowSpacing;

        // At progress 1 the start is -1 and the midpoint is arrowSize / 2. At progress 0 they are
        // the tip offset minus 1 and the spacing.
        float leftStartX = lerp(arrowTipOffset, 0, progress) - 1f;
        float leftMidX = lerp(sideLength, arrowSize / 2f, progress);

        // At progress 1 leftEndX equals leftMidX, so the left shape's top edge collapses and it
        // becomes a triangle. At 0 its top runs from 0 to leftMidX.
        float leftEndX = lerp(0, leftMidX, progress);
        float rightStartX = leftStartX + leftMidX;
        float sankakuSize = leftMidX;
        // The right shape mirrors this: at progress 1 rightEndX equals rightStartX and the shape
        // becomes a triangle.
        float rightEndX = lerp(rightStartX + sankakuSize, rightStartX, progress);

        leftPath.moveTo(0 , 0);
        leftPath.lineTo(leftEndX, -arrowSize);
        leftPath.lineTo(leftMidX, -arrowSize);
        leftPath.lineTo(leftMidX, 0);
        leftPath.close();

        // Right arrow.
        rightPath.moveTo(rightStartX, 0);
        rightPath.lineTo(rightStartX, -arrowSize);
        rightPath.lineTo(rightEndX, -arrowSize);
        rightPath.lineTo(rightStartX + sankakuSize, 0);
        rightPath.close();

        // save/restore keeps the translations and rotation from leaking into other drawing on the
        // same canvas.
        canvas.save();
        canvas.translate(lerp(0, arrowSize / 8f, progress), 0);
        float rotationProgress = reversed ? 1 - progress : progress;
        // When reversed, progress 1 gives 90 degrees and 0 gives 180. When not reversed, 0 gives 0
        // and 1 gives 90. Both states meet at 90 when progress is 1.
        float rotation = lerp(reversed ? 90 : 0, reversed ? 180 : 90, rotationProgress);
        canvas.rotate(rotation, viewWidth / 2f, viewHeight / 2f);
        // Centres the combined width (rightStartX + sankakuSize) horizontally. Because the paths
        // extend upward to -arrowSize, shifting down by arrowSize / 2 centres them vertically.
        canvas.translate(viewWidth / 2f - (rightStartX + sankakuSize) / 2f , viewHeight / 2f + arrowSize / 2f);

        canvas.drawPath(leftPath, paint);
        canvas.drawPath(rightPath, paint);
        canvas.restore();
    }

    public Animator createToggleAnimator() {
        // Reversed animates 1 to 0, otherwise 0 to 1. The end callback also fires after a cancel,
        // so reversed flips in that case too.
        Animator animator = ObjectAnimator.ofFloat(this, PROGRESS, reversed ? 1f : 0f, reversed ? 0f : 1f);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                reversed = !reversed;
            }
        });
        return animator;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    public static float lerp(float start, float end, float progress) {
        return start + (end - start) * progress;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public boolean isReversed() {
        return reversed;
    }

    public final float getProgress() {
        return progress;
    }

    public final void setProgress(float progress) {
        this.progress = progress;
        invalidateSelf();
    }

    /**
     * Both setters write the fields without invalidating. Collapsed (progress 0, not reversed)
     * makes the next toggle run from 0 to 1; expanded makes it run from 1 to 0.
     */
    public void setCollapsed() {
        progress = 0;
        reversed = false;
    }

    public void setExpanded() {
        progress = 1;
        reversed = true;
    }
}
