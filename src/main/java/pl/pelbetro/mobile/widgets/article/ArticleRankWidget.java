/*
 * Builds a full-width horizontal card showing an entry's place in a category ranking: the rank
 * number, a prefixed bold category, the name and the address, all from an ArticleRankPOJO and
 * sized from textScale. The card is the only click target. onClick opens the rank URL unless links
 * are disabled, in which case it shows a toast, or the activity is gone or finishing. The
 * constructor stores every field before init reads them.
 */
package pl.pelbetro.mobile.widgets.article;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

import app.config.UrlRouter;
import app.util2.TextFormatter;
import app.util2.ToastHelper;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.model.pojo.article.ArticleRankPOJO;
import pl.pelbetro.mobile.widgets.bounded.BoundedLinearLayout;

public class ArticleRankWidget extends BoundedLinearLayout implements View.OnClickListener {

    public boolean linksDisabled;

    public WeakReference<Activity> activityRef;
    public LayoutParams layoutParams;

    public ArticleRankPOJO rankData;

    public int textScale;

    public ArticleRankWidget(Activity activity, int bounds, ArticleRankPOJO ranking, boolean noLinks, int textScale) {
        super(activity, bounds, 0);

        this.activityRef = new WeakReference<>(activity);
        this.rankData = ranking;
        this.linksDisabled = noLinks;
        this.textScale = textScale;
        init();
    }

    public final void init() {
        // Kept in a field so that setMargins can adjust it later.
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParams);
        setOrientation(LinearLayout.HORIZONTAL);
        setBackgroundResource(R.drawable.article_rank_background);

        setOnClickListener(this);

        View view = LayoutInflater.from(getContext()).inflate(R.layout.article_rank_widget, this, true);

        TextView rank = view.findViewById(R.id.article_rank_rank);
        // A rank of 3 shows as "3". An int passed straight to setText would be read as a string
        // resource id.
        rank.setText(String.valueOf(rankData.getRank()));
        rank.setTextSize(textScale * 2f);

        String category = getResources().getString(R.string.fragment_article_rank_category_prefix);
        // A prefix P and category C give "P <b>C</b>", shown with the category in bold.
        category = category.concat(" <b>").concat(rankData.getCategory()).concat("</b>");
        TextView textCategory = view.findViewById(R.id.article_rank_category);
        textCategory.setText(TextFormatter.INSTANCE.fromHtml(category));
        textCategory.setTextSize(textScale);
        textCategory.setTextColor(ContextCompat.getColor(getContext(), R.color.article_rank_indication_color));

        TextView name = view.findViewById(R.id.article_rank_name);
        name.setText(rankData.getName());
        name.setTextSize(textScale * 0.9f);

        TextView address = view.findViewById(R.id.article_rank_address);
        address.setText(rankData.getAddress());
        address.setTextSize(textScale * 0.9f);

        TextView placeInRanking = view.findViewById(R.id.article_rank_place_in_ranking);
        // Only the size is set here; the text comes from the layout.
        placeInRanking.setTextSize(textScale);
    }

    /**
     * Applies horizontal to both sides and bottom below the card, then requests a layout. Returns
     * this for chaining.
     */
    public ArticleRankWidget setMargins(int horizontal, int bottom) {
        layoutParams.leftMargin = horizontal;
        layoutParams.rightMargin = horizontal;
        layoutParams.bottomMargin = bottom;

        requestLayout();

        return this;
    }

    @Override
    public void onClick(View view) {
        if (linksDisabled) {
            ToastHelper.INSTANCE.showLongResource(view.getContext(), R.string.stored_error_no_links);
            return;
        }

        Activity activity = activityRef.get();
        if(activity == null || activity.isFinishing()) {
            return;
        }
        // Nothing happens when the rank URL has no text.
        if (TextFormatter.INSTANCE.hasText(rankData.getUrlRank())) {
            UrlRouter.openLink(activity, rankData.getUrlRank());
        }
    }

}
