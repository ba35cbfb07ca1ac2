/*
 * Builds a card for one ranked object from an inflated layout and an ArticleRankObjectPOJO, with
 * all sizes derived from textScale. init fills each field and hides the ones whose data has no
 * text. onClick opens the rating URL when the rating or rate label is tapped, and the base URL
 * otherwise. When links are disabled it shows a toast instead. The constructor stores every field
 * before calling init, which reads them.
 */
package pl.pelbetro.mobile.widgets.article;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import java.lang.ref.WeakReference;

import app.config.UrlRouter;
import app.imageloader.ImageCacheManager;
import app.util2.TextFormatter;
import app.util2.ToastHelper;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.model.pojo.article.ArticleRankObjectPOJO;
import pl.pelbetro.mobile.widgets.bounded.BoundedLinearLayout;
import pl.pelbetro.mobile.widgets.imageview.FadeInNetworkImageView;

public class ArticleRankObjectWidget extends BoundedLinearLayout implements View.OnClickListener {

    public boolean linksDisabled;

    /**
     * onClick does nothing once the activity has been collected or is finishing.
     */
    public WeakReference<Activity> activityRef;
    /**
     * Kept so that setMargins can change the margins after construction.
     */
    public LayoutParams layoutParams;

    public ArticleRankObjectPOJO rankObject;

    /**
     * Base text size in sp: rank ×2, rank name ×1, name and address ×0.9, rating and rate ×1. The
     * logo is scaled by textScale/26.
     */
    public int textScale;

    public ArticleRankObjectWidget(Activity activity, int bounds, ArticleRankObjectPOJO ranking, boolean noLinks, int textScale) {
        super(activity, bounds, 0);

        this.activityRef = new WeakReference<>(activity);
        this.rankObject = ranking;
        this.linksDisabled = noLinks;
        this.textScale = textScale;
        // init runs last, because it reads rankObject and textScale.
        init();
    }

    public final void init() {
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParams);
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundResource(R.drawable.article_rank_object_background);

        // The card, the rating and the rate label all share this listener, and onClick tells them
        // apart by view id.
        setOnClickListener(this);

        // With attachToRoot true, the layout's children are added to this widget and the returned
        // view is this widget.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.article_rank_object_widget, this, true);

        TextView rank = view.findViewById(R.id.article_rank_object_rank);
        TextView rankName = view.findViewById(R.id.article_rank_object_rank_name);
        // With no rank, the rank container and separator are hidden and the rank-name size is left
        // unchanged.
        if(TextFormatter.INSTANCE.hasText(rankObject.getRank())) {
            rank.setText(rankObject.getRank());
            rank.setTextSize(textScale * 2f);
            rankName.setTextSize(textScale * 1f);
        } else {
            view.findViewById(R.id.article_rank_object_rank_container).setVisibility(GONE);
            view.findViewById(R.id.article_rank_object_separator).setVisibility(GONE);
        }

        TextView name = view.findViewById(R.id.article_rank_object_name);
        name.setText(rankObject.getName());
        name.setTextSize(textScale * 0.9f);

        TextView address = view.findViewById(R.id.article_rank_object_address);
        // City "A" with address "B 1" gives "<b>A</b>, B 1". Address alone gives "B 1". Neither
        // leaves null, and the view is hidden.
        String full_address = null;
        if(TextFormatter.INSTANCE.hasText(rankObject.getCity())) {
            full_address = "<b>" + rankObject.getCity() + "</b>";
        }
        if(TextFormatter.INSTANCE.hasText(rankObject.getAddress())) {
            if(full_address != null) {
                full_address += ", " + rankObject.getAddress();
            } else {
                full_address = rankObject.getAddress();
            }
        }
        if(TextFormatter.INSTANCE.hasText(full_address)) {
            address.setText(TextFormatter.INSTANCE.fromHtml(full_address));
            address.setTextSize(textScale * 0.9f);
        } else {
            address.setVisibility(GONE);
        }

        FadeInNetworkImageView logo = view.findViewById(R.id.article_rank_object_logo);
        // Scales the layout sizes by textScale/26, so 26 keeps them: 100 px at textScale 13
        // becomes 50.
        logo.getLayoutParams().width = (int) (logo.getLayoutParams().width * (textScale / 26f));
        logo.getLayoutParams().height = (int) (logo.getLayoutParams().height * (textScale / 26f));

        if(TextFormatter.INSTANCE.hasText(rankObject.getUrlLogo())) {
            ImageLoader logoLoader = ImageCacheManager.getInstance(getContext()).getMemoryLoader();
            logo.setImageUrl(rankObject.getUrlLogo(), logoLoader);
        } else {
            logo.setVisibility(GONE);
        }

        TextView rating = view.findViewById(R.id.article_rank_object_rating);
        if(TextFormatter.INSTANCE.hasText(rankObject.getRating())) {
            rating.setText(rankObject.getRating());
            rating.setTextSize(textScale);
            rating.setOnClickListener(this);
        } else {
            view.findViewById(R.id.article_rank_object_rating_spacing).setVisibility(GONE);
            rating.setVisibility(GONE);
        }

        TextView rate = view.findViewById(R.id.article_rank_object_rate);
        rate.setTextSize(textScale);
        rate.setOnClickListener(this);
        // Depends on the rating branch above: when the rating is hidden, the label turns into an
        // "add rate" prompt with its own background.
        if (rating.getVisibility() != View.VISIBLE) {
            rate.setText(R.string.fragment_article_rank_object_add_rate);
            rate.setBackgroundResource(R.drawable.article_rank_object_rate_background);
        }
    }

    /**
     * Applies horizontal to both sides and bottom below the card, then requests a layout so the
     * change shows. Returns this for chaining.
     */
    public ArticleRankObjectWidget setMargins(int horizontal, int bottom) {
        layoutParams.leftMargin = horizontal;
        layoutParams.rightMargin = horizontal;
        layoutParams.bottomMargin = bottom;

        requestLayout();

        return this;
    }

    @Override
    public void onClick(View view) {
        // Checked before the activity, so the toast shows even if the activity is gone.
        if(linksDisabled) {
            ToastHelper.INSTANCE.showLongResource(view.getContext(), R.string.stored_error_no_links);
            return;
        }

        Activity activity = activityRef.get();
        if(activity == null || activity.isFinishing()) {
            return;
        }
        // The rating URL opens only when it has text and the tap came from the rating or rate
        // label. Any other tap, or an empty rating URL, falls back to the base URL; if that is
        // empty too, nothing happens.
        if(TextFormatter.INSTANCE.hasText(rankObject.getUrlRate()) && (view.getId() == R.id.article_rank_object_rating ||
                view.getId() == R.id.article_rank_object_rate)) {
            UrlRouter.openLink(activity, rankObject.getUrlRate());
        } else {
            if (TextFormatter.INSTANCE.hasText(rankObject.getUrlBase()))
            {
                UrlRouter.openLink(activity, rankObject.getUrlBase());
            }
        }
    }
}
