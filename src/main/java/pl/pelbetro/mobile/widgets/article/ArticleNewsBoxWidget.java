/*
 * News-box variant of ArticleTextContainerWidget: each added text view gets the news-box text
 * colour after the parent has added it, and the container takes the news-box background after the
 * parent's view setup.
 */
package pl.pelbetro.mobile.widgets.article;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import pl.pelbetro.mobile.R;

public class ArticleNewsBoxWidget extends ArticleTextContainerWidget {
    public ArticleNewsBoxWidget(Context context) {
        super(context);
    }
    public ArticleNewsBoxWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public ArticleNewsBoxWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void addTextView(TextView v) {
        super.addTextView(v);

        v.setTextColor(ContextCompat.getColor(getContext(), R.color.article_newsbox_text));
    }

    @Override
    public void initView() {
        super.initView();
        // Called after super.initView, so this background replaces any the parent set.
        setBackgroundResource(R.drawable.article_newsbox_background);
    }
}
