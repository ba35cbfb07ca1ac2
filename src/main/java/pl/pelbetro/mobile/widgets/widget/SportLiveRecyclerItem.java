/*
 * Displays live sport banners in a vertical stack of card views, one per LiveBannerPOJO in the
 * content list. loadData runs on a worker thread: it fetches an OptionalPOJO through Volley,
 * blocks until it arrives, stores its live banner list with setContent, and reports whether the
 * banner IDs changed. The widget then either builds fresh cards with createItemView or, through
 * bindWidgets, rebinds the existing cards in place. Both paths go through bindItemView, which
 * chooses a non-sport, not-yet-started or live-score layout and flashes the score area when a
 * shown score changes.
 */
package pl.pelbetro.mobile.widgets.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.util.Pair;

import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.widget.request.OptionalRequest;
import app.imageloader.ImageCacheManager;
import app.util2.ConnectivityHelper;
import app.util2.RateUsDialogs;
import app.util2.TextFormatter;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.model.pojo.live.LiveBannerPOJO;
import pl.pelbetro.mobile.model.pojo.widget.OptionalPOJO;
import pl.pelbetro.mobile.widgets.foreground.ForegroundBoundedLinearLayout;

/**
 * Widget that shows live sport banners as a vertical stack of cards, one per LiveBannerPOJO in
 * its list; when the list is empty, the widget is hidden once its show animation ends.
 */
public class SportLiveRecyclerItem extends ContentOnlyResizableRecyclerItem<List<LiveBannerPOJO>> {

    public SportLiveRecyclerItem(Context context, ConnectivityHelper.NetworkChangeListener networkChangeListener) {
        super(context, networkChangeListener);
    }

    @Override
    public int getItemCount() {
        // A null list gives -1, which is distinct from an empty list, which gives 0.
        return getContent() == null ? -1 : getContent().size();
    }

    @Override
    public boolean hasContent() {
        // A list that is non-null but empty counts as having no content.
        return getContent() != null && getContent().size() > 0;
    }

    @Override
    public int getDisplayCount() {
        // Without a list nothing is displayed, so the base class's count is only consulted once
        // content exists.
        return getContent() == null ? 0 : super.getDisplayCount();
    }

    @Override
    public boolean isEmbedded() {
        return true;
    }

    @Override
    public View createItemView(int position, LayoutInflater inflater, boolean isLastRow) {
        // The card is inflated with attachToRoot false, so the caller adds the returned container
        // to the content view itself.
        FrameLayout container = (FrameLayout) inflater.inflate(R.layout.widget_sport_live_layout, getContentView(), false);
        return bindItemView(getContent().get(position), container, isLastRow);
    }

    @Override
    public boolean bindWidgets() {
        int itemCount = getContentView().getChildCount();
        // Rebinding in place only works when there is one child view per banner, so on a count
        // mismatch no view is touched and false is returned.
        if (itemCount != getContent().size())
            return false;
        for (int i = 0; i < itemCount; i++) {
            LiveBannerPOJO pojo = getContent().get(i);
            FrameLayout frameLayout = (FrameLayout) getContentView().getChildAt(i);
            boolean isLastRow = i == itemCount - 1;
            bindItemView(pojo, frameLayout, isLastRow);
        }
        return true;
    }

    /**
     * Rebinding a container that already shows a score compares the old text with the new one, so
     * the same call serves both first binds and live updates.
     */
    public final FrameLayout bindItemView(LiveBannerPOJO pojo, FrameLayout container, boolean isLastRow) {
        boolean changedScore = false;
        CardView card = container.findViewById(R.id.sport_widget_card);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) card.getLayoutParams();
        // Only the last card gets double the side margin at the bottom, for example 16 instead of
        // 8 when leftMargin is 8, which leaves extra space under the stack.
        lp.bottomMargin = isLastRow ? lp.leftMargin * 2 : lp.leftMargin;
        TextView teamA = container.findViewById(R.id.live_banner_team1);
        TextView teamB = container.findViewById(R.id.live_banner_team2);
        ForegroundBoundedLinearLayout score = container.findViewById(R.id.live_banner_score_container);
        // Touches are disabled on the score container, so its foreground feedback only comes from
        // simulateTap.
        score.setTouchEnabled(false);
        TextView scoreTop = container.findViewById(R.id.live_banner_score_line1);
        TextView scoreBot = container.findViewById(R.id.live_banner_score_line2);
        TextView nonSport = container.findViewById(R.id.live_banner_non_sport);
        int col = getResources().getColor(R.color.text_gray);
        // A discipline ID of 0 marks a non-sport banner: it shows only the title and a gray italic
        // live label, with its colored dot.
        if (pojo.getDisciplineId() == 0) {
            score.setVisibility(View.GONE);
            teamB.setVisibility(View.GONE);
            teamA.setText(pojo.getTitle());
            nonSport.setText(R.string.live_title_caps);
            nonSport.setCompoundDrawablesWithIntrinsicBounds(pojo.getColoredDotForLiveBanner(), 0, 0, 0);
            nonSport.setTextColor(col);
            nonSport.setTypeface(nonSport.getTypeface(), Typeface.ITALIC);
            nonSport.setVisibility(View.VISIBLE);
        } else {
            teamA.setText(pojo.getTeam1());
            teamB.setText(pojo.getTeam2());
            scoreBot.setCompoundDrawablesWithIntrinsicBounds(pojo.getColoredDotForLiveBanner(), 0, 0, 0);
            // Before a future event starts, the score area shows the start prefix and a time,
            // taken from the parsed date as HH:mm in the default locale or otherwise from the raw
            // start date string.
            if (pojo.isStatusFuture()) {
                Date startDate = pojo.getStartDate();
                if (startDate != null) {
                    Calendar c = Calendar.getInstance(Locale.getDefault());
                    c.setTimeInMillis(startDate.getTime());
                    String timeStr = DateFormat.format("HH:mm", c).toString();
                    scoreTop.setText(getContext().getString(R.string.live_title_start_prefix)
                            + " "
                            + timeStr);
                } else if (pojo.getStartDateString() != null) {
                    scoreTop.setText(getContext().getString(R.string.live_title_start_prefix)
                            + " "
                            + pojo.getStartDateString());
                }
                scoreBot.setText(R.string.live_title_caps);
                scoreTop.setTypeface(scoreTop.getTypeface(), Typeface.ITALIC);
                scoreBot.setTypeface(scoreBot.getTypeface(), Typeface.ITALIC);
                scoreTop.setTextColor(col);
                scoreBot.setTextColor(col);
            } else {
                // With no score text, "VS" is shown instead.
                String newMainScore = TextFormatter.INSTANCE.hasText(pojo.getScore()) ? pojo.getScore() : "VS";
                String oldMainScore = scoreTop.getText().toString();
                scoreTop.setText(newMainScore);
                scoreTop.setTypeface(scoreTop.getTypeface(), Typeface.BOLD);
                // An empty old text means this is a fresh view, so a first bind never counts as a
                // score change.
                if (oldMainScore.length() > 0 && !oldMainScore.equals(newMainScore))
                    changedScore = true;
                // The secondary score line is compared in the same way, but only when the banner
                // provides one; otherwise the line falls back to the gray italic live label.
                String newSecoScore = pojo.getScorePlus();
                if (TextFormatter.INSTANCE.hasText(newSecoScore)) {
                    String oldSecoScore = scoreBot.getText().toString();
                    scoreBot.setText(newSecoScore);
                    if (oldSecoScore.length() > 0 && !oldSecoScore.equals(newSecoScore))
                        changedScore = true;
                } else {
                    scoreBot.setTextColor(col);
                    scoreBot.setTypeface(scoreBot.getTypeface(), Typeface.ITALIC);
                    scoreBot.setText(getContext().getString(R.string.live_title_caps));
                }
                // Example: a card showing "1:0" rebound with "2:0" sets changedScore and flashes
                // the score container.
                if (changedScore)
                    simulateTap(score);
            }
        }
        String url = pojo.getUrl();
        // Click and long-click handlers are attached only when the banner has a URL.
        if (TextFormatter.INSTANCE.hasText(url)) {
            card.setOnClickListener(view -> onBannerClick(pojo, view));
            card.setOnLongClickListener(v -> onBannerLongClick(pojo, v));
        }
        return container;
    }

    private boolean onBannerLongClick(LiveBannerPOJO pojo, View v) {
        // The long press is reported with the "sport_live" source, the widget's category ID and
        // the banner URL, and the listener's result is returned.
        return getWidgetOnClickListener().onLongPressed(v, "sport_live", getWidgetCategory().getCategoryId(), pojo.getUrl());
    }

    private void onBannerClick(LiveBannerPOJO pojo, View v) {
        getWidgetOnClickListener().onItemTapped(v, "sport_live", getWidgetCategory().getCategoryId(), pojo.getUrl());
        // The reason is set after the tap has been forwarded, so a later rate-us prompt can tell
        // that the user came back from a live banner.
        RateUsDialogs.pendingReason = RateUsDialogs.RateUsReason.BACK_AFTER_LIVE;
    }

    @Override
    public void onAttached() {
    }

    @Override
    public Parcelable saveState() {
        // No view state is kept, because the cards are rebuilt from the content list.
        return null;
    }

    @Override
    public Pair<Boolean, Boolean> loadData(Handler handler) {
        // The request's listener and error listener are both the future, so future.get below
        // either returns the parsed POJO or throws.
        RequestFuture<OptionalPOJO> future = RequestFuture.newFuture();
        Request<OptionalPOJO> request = new OptionalRequest(future, future);
        request.setTag("OPTIONAL");
        request.setShouldCache(true);
        // A demanded refresh removes the cached response for this request's key before it is
        // queued, so the data cannot come from the Volley cache.
        if (getRefreshDemanded())
            ImageCacheManager.getInstance(getContext()).getRequestQueue().getCache().remove(request.getCacheKey());
        ImageCacheManager.getInstance(getContext()).addRequest(request);
        // The banner IDs are captured before setContent replaces the list, so the old and new
        // lists can be compared.
        ArrayList<Integer> oldChecksum = LiveBannerPOJO.Companion.getArrayWithCurrentLiveBannerIds(getContent());
        try {
            // This blocks the calling thread for up to 5 seconds; a timeout or a failed request
            // ends in the catch below.
            OptionalPOJO pojo = future.get(5, TimeUnit.SECONDS);
            List<LiveBannerPOJO> livePOJOList = pojo.getLivePOJOList();
            ArrayList<Integer> newChecksum = LiveBannerPOJO.Companion.getArrayWithCurrentLiveBannerIds(livePOJOList);
            boolean samePOJO = sameIntegers(oldChecksum, newChecksum);
            // A change is reported when the ID lists differ or the number of child views no longer
            // matches, for example old [3,7] and new [3,7] with 2 cards gives (true, false), while
            // a third banner gives (true, true).
            samePOJO = samePOJO && newChecksum.size() == getContentView().getChildCount();
            setContent(livePOJOList);
            return new Pair<>(true, !samePOJO);
        } catch (Exception e) {
            // On any failure the current content is kept and the result is (not loaded, not
            // changed).
            return new Pair<>(false, false);
        }
    }

    /**
     * Fakes a press on the view, with a down event and an up event at its measured center, so that
     * its foreground touch feedback plays.
     */
    public static void simulateTap(final ForegroundBoundedLinearLayout view) {
        // The events are posted to the view's queue so they run on the UI thread after the pending
        // layout, when the measured size is known.
        view.post(() -> {
            view.handleForegroundTouch(MotionEvent.obtain(System.currentTimeMillis(),
                    System.currentTimeMillis() + 100, MotionEvent.ACTION_DOWN,
                    view.getMeasuredWidth() / 2.0f, view.getMeasuredHeight() / 2.0f, 0));
            view.handleForegroundTouch(MotionEvent.obtain(System.currentTimeMillis() + 1,
                    System.currentTimeMillis() + 101, MotionEvent.ACTION_UP,
                    view.getMeasuredWidth() / 2.0f, view.getMeasuredHeight() / 2.0f, 0));
        });
    }
}
