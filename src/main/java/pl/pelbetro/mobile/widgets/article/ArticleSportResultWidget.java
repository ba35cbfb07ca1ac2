/*
 * Shows one sports result inside an article as a vertical stack: a thin separator, an inflated
 * score layout, a second separator and, when the result has valid links, a live button. bind fills
 * the score texts, team names and logos, scales text and logo boxes from maxTextSize, and then
 * calls addLiveButton. Logos are fetched through the loader from getMemoryLoader. When the reload
 * flag is set, a miss or error retries through reloadImage and the loader from getDiskLoader.
 * Clicks on the button or on resultLayout go to onItemClick, which opens the result URL and
 * reports the click to the tracker, if one is set.
 */
package pl.pelbetro.mobile.widgets.article;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import app.config.UrlRouter;
import app.analytics.tracking.EventTracker;
import app.imageloader.ImageCacheManager;
import app.util2.TextFormatter;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.model.pojo.article.ArticleSportResultPOJO;
import pl.pelbetro.mobile.widgets.imageview.FadeInNetworkImageView;

public class ArticleSportResultWidget extends LinearLayout {
    public LinearLayout resultLayout;
    public EventTracker tracker;

    public ArticleSportResultWidget(Context context) {
        super(context);
        initViews();
    }

    public ArticleSportResultWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ArticleSportResultWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * The click is ignored when the activity is null or finishing. The last tracker argument is
     * true only when the click came from resultLayout rather than from the button.
     */
    private void onItemClick(Activity activity, final ArticleSportResultPOJO sportResultPOJO, View view) {
        if (activity != null && !activity.isFinishing()) {
            UrlRouter.openLink(activity, sportResultPOJO.getUrl());
            if (tracker !=null) {
                tracker.trackSportResultClick(sportResultPOJO.getArticleId(), sportResultPOJO.getTransmissionId() , resultLayout == view);
            }
        }

    }

    /**
     * Nothing is added, and resultLayout gets no listener, unless url and shareUrl are both
     * non-empty and both match Patterns.WEB_URL. The button text is 0.9 × maxTextSize sp, so 20
     * gives 18.
     */
    public final void addLiveButton(final Activity activity, final ArticleSportResultPOJO sportResultPOJO, int maxTextSize) {
        if (sportResultPOJO != null && TextFormatter.INSTANCE.hasText(sportResultPOJO.getUrl()) && Patterns.WEB_URL.matcher(sportResultPOJO.getUrl()).matches() &&
        TextFormatter.INSTANCE.hasText(sportResultPOJO.getShareUrl()) && Patterns.WEB_URL.matcher(sportResultPOJO.getShareUrl()).matches()) {
            // Wrapping the context applies BlueButtonStyle to the button created from it.
            Context themedContext = new ContextThemeWrapper(getContext(), R.style.BlueButtonStyle);
            Button button = new AppCompatButton(themedContext);
            button.setTextColor(Color.WHITE);
            button.setText(getContext().getString(R.string.fragment_article_sport_live_button));
            button.setTextSize(maxTextSize * 0.9f);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.article_spacing_vertical);
            layoutParams.gravity=Gravity.CENTER;
            button.setLayoutParams(layoutParams);
            // One listener is shared by the button and resultLayout, and the clicked view v tells
            // onItemClick which one fired.
            View.OnClickListener onClickListener = v -> {
                onItemClick(activity, sportResultPOJO, v);
            };
            button.setOnClickListener(onClickListener);
            if (resultLayout != null) {
                resultLayout.setOnClickListener(onClickListener);
            }
            addView(button);
        }
    }

    /**
     * Builds a full-width line whose height comes from article_separator_thickness, with only a
     * bottom margin.
     */
    public final View createSeparator(int marginBottomPx) {
        View sep = new View(getContext());
        LinearLayout.LayoutParams sepLp = new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.article_separator_thickness));
        sepLp.setMargins(0, 0, 0, marginBottomPx);
        sep.setLayoutParams(sepLp);
        sep.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.article_media_divider));
        return sep;
    }

    public final void initViews() {
        setOrientation(LinearLayout.VERTICAL);

        addView(createSeparator(0));
        // With attachToRoot true, inflate adds the layout's views to this widget and returns the
        // root, so resultLayout refers to this widget itself. The cast succeeds because the widget
        // is a LinearLayout. The second separator is added after the inflated views, so it sits
        // below them.
        resultLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.sport_result_article_layout, this, true);
        addView(createSeparator(getResources().getDimensionPixelSize(R.dimen.article_spacing_vertical_half)));
    }

    /**
     * Static forwarder to loadImage, used by loadLogo's anonymous listener to retry through the
     * other loader.
     */
    public static void reloadImage(ArticleSportResultWidget sportResultWidget, String url, FadeInNetworkImageView fadeInNetworkImageView) {
        sportResultWidget.loadImage(url, fadeInNetworkImageView);
    }

    /**
     * A null result returns without touching any view. Each text view is filled and made visible
     * only when its value has text; otherwise it keeps its current state. Sizes are in sp: with
     * maxTextSize 16, the score is 24, the extra score 12.8 and the team names 16.
     */
    public void bind(Activity activity, ArticleSportResultPOJO sportResultPOJO, boolean reloadLogoImage, int maxTextSize) {
        if (sportResultPOJO == null) {
            return;
        }

        String score = sportResultPOJO.getScore();
        String scorePlus = sportResultPOJO.getScorePlus();
        String team1 = sportResultPOJO.getTeam1();
        String team2 = sportResultPOJO.getTeam2();

        TextFormatter textFormatter = TextFormatter.INSTANCE;

        if (textFormatter.hasText(score)) {
            TextView textView = findViewById(R.id.score_text);
            textView.setText(score);
            textView.setTextSize(maxTextSize * 1.5f);
            textView.setVisibility(View.VISIBLE);
        }

        if (textFormatter.hasText(scorePlus)) {
            TextView textView = findViewById(R.id.score_plus_text);
            textView.setText(scorePlus);
            textView.setTextSize(maxTextSize * 0.8f);
            textView.setVisibility(View.VISIBLE);
        }

        if (textFormatter.hasText(team1)) {
            TextView textView = findViewById(R.id.first_team_name);
            textView.setText(team1);
            textView.setTextSize(maxTextSize);
            textView.setVisibility(View.VISIBLE);
        }

        if (textFormatter.hasText(team2)) {
            TextView textView = findViewById(R.id.second_team_name);
            textView.setText(team2);
            textView.setTextSize(maxTextSize);
            textView.setVisibility(View.VISIBLE);
        }

        // A logo is loaded only for a non-empty value that matches Patterns.WEB_URL.
        if (textFormatter.hasText(sportResultPOJO.getLogo1()) && Patterns.WEB_URL.matcher(sportResultPOJO.getLogo1()).matches()) {
            FadeInNetworkImageView logo1 = findViewById(R.id.first_team_flag);
            LinearLayout logo1layout = findViewById(R.id.first_team_logo_layout);
            int width = logo1layout.getLayoutParams().width;
            int height = logo1layout.getLayoutParams().height;
            // The logo box is scaled by maxTextSize / 12, so 12 leaves it unchanged. With 18 the
            // factor is 1.5 and a 40 px box becomes 60 px. The new values are written straight
            // into the existing layout params.
            float factor = maxTextSize / 12f;
            logo1layout.getLayoutParams().width = (int)(width*factor);
            logo1layout.getLayoutParams().height = (int)(height*factor);
            loadLogo(sportResultPOJO.getLogo1(), logo1, reloadLogoImage);
        }
        // The second logo follows the same rule and scaling as the first.
        if (textFormatter.hasText(sportResultPOJO.getLogo2()) && Patterns.WEB_URL.matcher(sportResultPOJO.getLogo2()).matches()) {
            FadeInNetworkImageView logo2 = findViewById(R.id.second_team_flag);
            int width = ((LinearLayout)findViewById(R.id.second_team_logo_layout)).getLayoutParams().width;
            int height = ((LinearLayout)findViewById(R.id.second_team_logo_layout)).getLayoutParams().height;
            float factor = maxTextSize / 12f;
            ((LinearLayout)findViewById(R.id.second_team_logo_layout)).getLayoutParams().width = (int)(width*factor);
            ((LinearLayout)findViewById(R.id.second_team_logo_layout)).getLayoutParams().height = (int)(height*factor);
            loadLogo(sportResultPOJO.getLogo2(), logo2, reloadLogoImage);
        }

        // The live button comes last, below the bottom separator.
        addLiveButton(activity, sportResultPOJO, maxTextSize);
    }

    /**
     * The tracker is read only at click time, so it can be set before or after bind.
     */
    public void setTracker(EventTracker tracker) {
        this.tracker = tracker;
    }

    /**
     * Volley calls onResponse immediately with a null bitmap when the image is not cached and
     * calls again when the request finishes, so that first empty call is skipped. A later response
     * without a bitmap, or an error, falls back to reloadImage only when reload is true.
     */
    public final void loadLogo(final String url, final FadeInNetworkImageView fadeInNetworkImageView, boolean reload) {
        ImageCacheManager.getInstance(getContext()).getMemoryLoader().get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (isImmediate && response.getBitmap()==null) {
                    return;
                }
                if (response.getBitmap() != null) {
                    fadeInNetworkImageView.setImageBitmap(response.getBitmap());
                } else if (reload) {
                    reloadImage(ArticleSportResultWidget.this, url, fadeInNetworkImageView);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (reload) {
                    ArticleSportResultWidget.reloadImage(ArticleSportResultWidget.this, url, fadeInNetworkImageView);
                }
            }
        });
    }

    /**
     * Only a bitmap is applied. Errors and empty responses are dropped here, with no further
     * retry.
     */
    public final void loadImage(final String url, final FadeInNetworkImageView fadeInNetworkImageView) {
        ImageCacheManager.getInstance(getContext()).getDiskLoader().get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (isImmediate && response.getBitmap()==null) {
                    return;
                }
                if (response.getBitmap() != null) {
                    fadeInNetworkImageView.setImageBitmap(response.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }
}
