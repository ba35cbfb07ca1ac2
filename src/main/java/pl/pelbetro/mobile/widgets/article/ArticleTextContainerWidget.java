/*
 * Lays out article text vertically and collects its TextViews as they are added. A TextView child
 * is recorded directly, and a child that is a ReadableTextViewsProvider contributes its text
 * views. getReadableTextViews then returns them in the order they were added.
 */
package pl.pelbetro.mobile.widgets.article;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.assist.ReadableTextViewsProvider;

import pl.pelbetro.mobile.widgets.LinearLayoutAwareDuplicateParentState;

/**
 * A proxy widget used for gathering all text views being part of text article body in one single
 * container, so that it can be easily found as {@link ReadableTextViewsProvider}.
 */
public class ArticleTextContainerWidget extends LinearLayoutAwareDuplicateParentState implements ReadableTextViewsProvider {
    /**
     * The views a provider offers are copied in at the moment it is added. Views it gains later
     * are not seen here.
     */
    public ArrayList<TextView> readableTextViews = new ArrayList<TextView>();

    public ArticleTextContainerWidget(Context context) {
        super(context);
        initView();
    }

    public ArticleTextContainerWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ArticleTextContainerWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public void initView() {
        setOrientation(LinearLayout.VERTICAL);
    }

    @Override
    public final ArrayList<TextView> getReadableTextViews() {
        return readableTextViews;
    }

    public void addTextView(TextView view) {
        readableTextViews.add(view);
    }

    /**
     * Only this single-argument addView overload records views. Children added through the other
     * ViewGroup overloads are not recorded, and LayoutInflater adds inflated children through one
     * of those.
     */
    @Override
    public void addView(View view) {
        super.addView(view);
        // TextView is tested first, so a view that is both a TextView and a provider is recorded
        // only as itself.
        if (view instanceof TextView m) {
            addTextView(m);
        } else if (view instanceof ReadableTextViewsProvider m) {
            for (TextView textView : m.getReadableTextViews()){
                addTextView(textView);
            }
        }
    }
}
