/*
 * Quote variant of ArticleTextContainerWidget: each added text view gets a serif face and a colour
 * picked by the system night mode, and the container takes the quote background after the parent's
 * setup.
 */
package pl.pelbetro.mobile.widgets.article;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.util2.DarkModeHelper;

import pl.pelbetro.mobile.R;

public class ArticleQuoteWidget extends ArticleTextContainerWidget {
    public ArticleQuoteWidget(Context context) {
        super(context);
    }
    public ArticleQuoteWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public ArticleQuoteWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void addTextView(TextView v) {
        super.addTextView(v);

        // Night mode is checked once, when the view is added: light gray at night, blue otherwise.
        // Views already added keep their colour.
        v.setTextColor(ContextCompat.getColor(getContext(), DarkModeHelper.INSTANCE.isSystemNightActive(getResources()) ? R.color.text_light_gray : R.color.tsi_blue));
        v.setTypeface(Typeface.create("serif", Typeface.NORMAL), Typeface.NORMAL);
    }

    @Override
    public void initView() {
        super.initView();
        setBackgroundResource(R.drawable.article_quote_background);
    }
}
