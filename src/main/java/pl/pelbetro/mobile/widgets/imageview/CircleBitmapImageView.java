package pl.pelbetro.mobile.widgets.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;

/**
 * Shows its bitmap cropped to the largest centred circle.
 */
public class CircleBitmapImageView extends FadeInNetworkImageView {

    public CircleBitmapImageView(Context context) {
        super(context);
    }

    public CircleBitmapImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleBitmapImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(toCircle(bm));
    }

    @Override
    public void setImageBitmapSuper(Bitmap bm) {
        super.setImageBitmapSuper(toCircle(bm));
    }

    public static Bitmap toCircle(Bitmap source) {
        if (source == null) {
            return null;
        }
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // Shifts the source so its centre lies under the circle's centre.
        Matrix matrix = new Matrix();
        matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        new Canvas(result).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return result;
    }
}
