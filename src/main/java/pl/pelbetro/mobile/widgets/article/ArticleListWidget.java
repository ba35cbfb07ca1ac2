/*
 * Lays out a list in which each given TextView sits in a row after a marker drawn in the accent
 * colour: a dot, a numbered circle or an arrow. setItems clears the widget and calls addRow once
 * per item, and addRow gets its marker from createMarkerView, which sizes it from textSize. indent
 * and bottomGap are read only when rows are built, so setMargins must be called before setItems to
 * affect them. The list handed to setItems is stored as it is and returned to readers through
 * getReadableTextViews.
 */
package pl.pelbetro.mobile.widgets.article;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import app.assist.ReadableTextViewsProvider;

import pl.pelbetro.mobile.R;

public class ArticleListWidget extends LinearLayout implements ReadableTextViewsProvider {

    /**
     * Pixels added between the marker and the row text.
     */
    public int indent = 0;
    /**
     * Pixels below each row except the last one.
     */
    public int bottomGap = 0;

    /**
     * Empty until setItems replaces it with the caller's list.
     */
    public ArrayList<TextView> textViews = new ArrayList<TextView>();

    public int accentColor;

    public ArticleListWidget(Context context) {
        super(context);
        init();
    }

    public ArticleListWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ArticleListWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Only stores the margins; they apply to rows added afterwards.
     */
    public ArticleListWidget(Context context, int indent, int bottomGap) {
        super(context);
        init();
        setMargins(indent, bottomGap);
    }

    public final void init() {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.TOP);
        accentColor = ContextCompat.getColor(getContext(), R.color.tsi_blue);
    }

    /**
     * The row's text starts past the marker: left margin = marker width + indent. For example, a
     * 16 px dot with indent 10 gives a left margin of 26. Any layout params the TextView already
     * had are replaced.
     */
    public final void addRow(int index, String type, TextView view, float textSize, boolean last) {
        RelativeLayout row = new RelativeLayout(getContext());
        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setGravity(Gravity.TOP);

        View item = createMarkerView(type, index, textSize);
        row.addView(item);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The width is a fixed pixel count, because createMarkerView always sets explicit sizes.
        params.leftMargin = item.getLayoutParams().width + indent;
        params.bottomMargin = last ? 0 : bottomGap;
        view.setLayoutParams(params);

        row.addView(view);
        addView(row);
    }

    /**
     * textSize is treated as dp: at density 2.0, textSize 16 gives size 32. That yields a 16x16
     * dot with a top margin of 16, a 32x32 number circle with a top margin of 8, or a 22x44 arrow.
     * Any type other than "arrow" or "number", including null, gets the dot.
     */
    public final View createMarkerView(String type, int index, float textSize) {
        final View item;
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, getContext().getResources().getDisplayMetrics());

        RelativeLayout.LayoutParams params;
        if ("arrow".equals(type)) {
            final Paint paint = new Paint();
            paint.setColor(accentColor);
            // Integer division, so size 32 gives a stroke of 6.
            paint.setStrokeWidth(size / 5);
            paint.setStrokeCap(Paint.Cap.ROUND);
            item = new View(getContext()) {
                @Override
                public void onDraw(Canvas canvas) {
                    // Insets by half the stroke so the round caps are not clipped at the edge. The
                    // two lines run from the upper-left and lower-left to the right-middle point,
                    // forming a ">" that stops 0.2*size short of the right edge.
                    float offset = paint.getStrokeWidth() / 2;
                    canvas.drawLine(
                            offset, offset + (int) (size * 0.3f),
                            getMeasuredWidth() - (int) (size * 0.2), getMeasuredHeight() / 2,
                            paint
                    );
                    canvas.drawLine(
                            offset, getMeasuredHeight() - offset - (int) (size * 0.3f),
                            getMeasuredWidth() - (int) (size * 0.2), getMeasuredHeight() / 2,
                            paint
                    );
                }
            };
            params = new RelativeLayout.LayoutParams((int) (size * 0.7f), (int) (size * 1.4f));
        } else if ("number".equals(type)) {
            // Shows index + 1, so row 0 reads "1". The int cast happens before multiplying, so a
            // textSize of 16.5 gives 11.2 sp.
            item = new TextView(getContext());
            ((TextView) item).setText(String.valueOf(index + 1));
            ((TextView) item).setTextColor(Color.WHITE);
            ((TextView) item).setGravity(Gravity.CENTER);
            ((TextView) item).setIncludeFontPadding(false);
            ((TextView) item).setTextSize(TypedValue.COMPLEX_UNIT_SP, (int) textSize * 0.7f);
            ((TextView) item).setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD), Typeface.BOLD);

            params = new RelativeLayout.LayoutParams((int) (size * 1.0f), (int) (size * 1.0f));
            params.topMargin = size / 4;
            // A radius of half the width, on equal width and height, gives a round marker.
            setCircleBackground(item, params.width / 2);
        } else {
            item = new View(getContext());
            params = new RelativeLayout.LayoutParams(size / 2, size / 2);
            params.topMargin = size / 2;
            setCircleBackground(item, params.width / 2);
        }
        item.setLayoutParams(params);
        return item;
    }

    // PUBLIC

    public void setItems(String type, ArrayList<TextView> list, float textSize) {
        // Clears the old rows before the new list is built, so repeated calls do not stack rows.
        removeAllViews();

        textViews = list;

        for(int i = 0; i < list.size(); i++) {
            // Only the final index passes last = true, which drops that row's bottom gap.
            addRow(i, type, list.get(i), textSize, i == list.size() - 1);
        }
    }

    public void setMargins(int indent, int bottomGap) {
        this.indent = indent;
        this.bottomGap = bottomGap;
    }

    /**
     * Fills an oval drawable with accentColor; it is round when the view is square.
     */
    public final void setCircleBackground(View item, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setCornerRadius(radius);
        drawable.setColor(accentColor);
        item.setBackground(drawable);
    }

    /**
     * The list last passed to setItems, or the initial empty list.
     */
    @Override
    public ArrayList<TextView> getReadableTextViews() {
        return textViews;
    }
}
