/*
 * Shows a single motto for a widget category, with its author, vote counts, like and dislike
 * buttons and an optional link to opinions. loadData fetches it over the network with a blocking
 * wait and writes it to the database; onCursorLoaded reads the first stored row back and bindMotto
 * fills the views, shrinking the text for long mottos. A tap on like or dislike sets the motto's
 * option, sends a vote request and reports the reaction; the vote callbacks then update the
 * counts, the locally stored vote, the icons and the database row. The loading flag lets only one
 * vote request be pending at a time.
 */
package pl.pelbetro.mobile.widgets.widget;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.config.ServerConfig;
import app.config.UrlRouter;
import app.api.VoteRequest;
import app.widget.request.MottoRequest;
import app.core.database.AsyncDatabaseReader;
import app.imageloader.ImageCacheManager;
import app.analytics.tracking.EventTracker;
import app.analytics.tracking.StatsDatabase;
import app.util2.ConnectivityHelper;
import app.util2.DarkModeHelper;
import app.util2.ToastHelper;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.PelbetroApplication;
import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.db.dao.widget.MottoDAO;
import pl.pelbetro.mobile.model.pojo.WebServicePOJO;
import pl.pelbetro.mobile.model.pojo.widget.MottoPOJO;

public class MottoRecyclerItem extends WidgetCategoryRecyclerItem implements View.OnClickListener {
    /**
     * Text size bounds in sp: short mottos keep maxTextSize, three lines use the midpoint and four
     * or more lines use minTextSize.
     */
    public int minTextSize = 20, maxTextSize = 28;
    public MottoPOJO motto;
    public View topBarView, contentFrame;
    public TextView textView, titleView, authorView, upvoteCountView, downvoteCountView, moreView;
    public LinearLayout likeLayout, dislikeLayout;
    public ImageView likeImage, dislikeImage;
    /**
     * Drawables taken from the layout at inflate time, used to put the icons back before a stored
     * vote is shown.
     */
    private Drawable likeImageDefault, dislikeImageDefault;
    public Button opinionsButton;
    public StatsDatabase voteStore;
    /**
     * Set when a vote is sent and cleared by either vote callback; onClick ignores taps while it
     * is set.
     */
    public boolean loading = false;

    /**
     * event tracking interface
     */
    public EventTracker trackingInterface;

    /**
     * Held in final fields so every VoteRequest gets the same listener instances bound to this
     * item.
     */
    public final Response.Listener<kotlin.Pair<Boolean, String>> voteSuccessListener = (result) -> onVoteResult(result);
    public final Response.ErrorListener voteErrorListener = (error) -> onVoteError(error);

    private void onVoteResult(final kotlin.Pair<Boolean, String> result) {
        // Counts change only when the server reports success and the motto and count views exist;
        // the option set in onClick picks which count grows, e.g. option 1 turns 12 upvotes into
        // 13.
        if (result.getFirst() && motto != null && upvoteCountView != null && downvoteCountView != null) {
            if (motto.getOption() == 1) {
                motto.setUpvote(motto.getUpvote() + 1);
                motto.setAnswered(1);
                motto.setOption(1);
                upvoteCountView.setText(String.valueOf(motto.getUpvote()));
                // The vote is also stored in voteStore, which refreshVoteIcons reads to choose the
                // icons.
                if (voteStore != null) voteStore.insertMottoOption(motto.getId(), 1);
            } else {
                motto.setDownvote(motto.getDownvote() + 1);
                motto.setAnswered(1);
                motto.setOption(0);
                downvoteCountView.setText(String.valueOf(motto.getDownvote()));
                if (voteStore != null)
                    voteStore.insertMottoOption(motto.getId(), 0);
            }
            refreshVoteIcons();
            // The new counts and option are written back under this category, the same rows
            // getAsyncDatabaseReader reads.
            MottoDAO.saveMotto(getContentResolver(), motto, getWidgetCategory().getCategoryId());
        }
        // message returned together with the vote result
        if (result.getSecond() != null) {
            ToastHelper.INSTANCE.showShort(getContext(), result.getSecond().trim());
        }
        // Cleared whether or not the vote succeeded, so a refused vote does not block further
        // taps.
        loading = false;
    }

    private void onVoteError(final VolleyError error) {
        // Any network error shows the generic internet error message rather than a server text.
        ToastHelper.INSTANCE.showShortResource(getContext(), R.string.load_error_internet);
        loading = false;
    }

    public MottoRecyclerItem(@NonNull final Context context, @Nullable final ConnectivityHelper.NetworkChangeListener networkChangeListener) {
        super(context, networkChangeListener);
        this.trackingInterface = getTrackingInterface();
        // The activity's application is cast to PelbetroApplication, which throws for any other
        // application type; its tracker serves as the local vote store.
        this.voteStore = ((PelbetroApplication) getPelbetroActivity().getApplication()).getTracker();
    }

    @Override
    public int getUpdateDelay() {
        return 6 * 60 * 60; // 6 hours
    }

    @Override
    public View onCreateView() {
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.widget_motto_layout, this, true);
        topBarView = view.findViewById(R.id.widget_motto_topbar);
        moreView = view.findViewById(R.id.widget_motto_more);
        titleView = view.findViewById(R.id.widget_motto_title);

        textView = view.findViewById(R.id.widget_motto_text);
        // Starts at the maximum size; bindMotto lowers it once the text has been measured.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, maxTextSize);
        authorView = view.findViewById(R.id.widget_motto_author);
        contentFrame = view.findViewById(R.id.widget_motto_content_frame);
        upvoteCountView = view.findViewById(R.id.widget_motto_opinion_plus);
        downvoteCountView = view.findViewById(R.id.widget_motto_opinion_minus);
        opinionsButton = view.findViewById(R.id.widget_motto_opinions_button);

        likeLayout = view.findViewById(R.id.widget_motto_like_layout);
        dislikeLayout = view.findViewById(R.id.widget_motto_dislike_layout);
        likeImage = view.findViewById(R.id.widget_motto_like_image);
        dislikeImage = view.findViewById(R.id.widget_motto_dislike_image);
        likeImageDefault = likeImage.getDrawable();
        dislikeImageDefault = dislikeImage.getDrawable();

        // Both layouts share this item as listener; onClick tells them apart by identity.
        likeLayout.setOnClickListener(this);
        dislikeLayout.setOnClickListener(this);
        return view;
    }

    @Override
    public void loadDeferred(final Handler mHandler, boolean contentChanged) {
        // The stored motto is used when tryLoadCached succeeds; otherwise a refresh is posted to
        // the handler.
        if (!tryLoadCached(false)) mHandler.post(this::refresh);
    }

    @Override
    public void resetData() {

    }

    @Override
    public int getErrorStringRes() {
        return -1;
    }

    @Override
    public int getMinHeightInDp() {
        return 40;
    }

    @Override
    public void hideExtras() {
        super.hideExtras();
        // GONE removes the marker from layout entirely, unlike the INVISIBLE used by bindHeader.
        moreView.setVisibility(GONE);
    }

    @Override
    public Pair<Boolean, Boolean> loadData(final Handler mHandler) {
        // The future serves as both success and error listener, so future.get returns the parsed
        // motto or throws.
        RequestFuture<MottoPOJO> future = RequestFuture.newFuture();

        Request<MottoPOJO> request = new MottoRequest(future, future);
        request.setTag(requestTag);
        ImageCacheManager.getInstance(getContext()).addRequest(request);
        try {
            // Blocks the calling thread for up to 5 seconds; a timeout, interruption or request
            // error all land in the catch and yield (false, false).
            MottoPOJO pojo = future.get(5, TimeUnit.SECONDS);
            boolean result = MottoDAO.saveMotto(getContext().getContentResolver(), pojo, getWidgetCategory().getCategoryId());
            // The field is replaced only when the database write succeeded, and both pair values
            // mirror that result.
            if (result) motto = pojo;
            return new Pair<>(result, result);
        } catch (Exception e) {
            return new Pair<>(false, false);
        }
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public int getDisplayCount() {
        // Reports zero until a motto is loaded, otherwise the base class count.
        if (motto == null) return 0;
        return super.getDisplayCount();
    }

    @Override
    public void bindHeader() {
        titleView.setText(getWidgetCategory().getFullname().toUpperCase(Locale.getDefault()));
        if (DarkModeHelper.INSTANCE.isSystemNightActive(getResources())) {
            titleView.setTextColor(Color.WHITE);
        } else {
            try {
                titleView.setTextColor(Color.parseColor(getWidgetCategory().getColor()));
            } catch (Exception e) {
                titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.tsi_blue));
            }
        }
        if (getWidgetCategory().getUrl() != null && getWidgetCategory().getUrl().length() > 0) {
            String url = getWidgetCategory().getUrl();
            if (!url.startsWith("http")) url = "https://".concat(ServerConfig.getMobileBaseUrl()).concat(url);
            final WebServicePOJO pojo = UrlRouter.findServiceByUrl(getContext(), url);
            if (pojo != null) {
                moreView.setVisibility(View.VISIBLE);
                // Only a plain click is wired here, with no long-press listener.
                topBarView.setOnClickListener((l) -> notifyMoreClick(pojo, l));
            } else {
                moreView.setVisibility(View.INVISIBLE);
            }
        } else {
            moreView.setVisibility(View.INVISIBLE);
        }
    }

    private void notifyMoreClick(final WebServicePOJO result, final View v) {
        // Passes the fixed type "motto" rather than the category's type, with the category id and
        // the resolved service type.
        getWidgetOnClickListener().onSelectionChanged(v, "motto", getWidgetCategory().getCategoryId(), result.getType());
    }

    @Override
    public void onCursorLoaded(Cursor data) {
        // Null or already closed cursors are ignored and not closed here.
        if (data == null || data.isClosed()) return;
        if (data.getCount() > 0) {
            // moveToNext from the initial position lands on the first row; only that row is read,
            // and bindMotto runs even if the move fails, using any motto already held.
            if (data.moveToNext()) {
                motto = MottoDAO.parseCursorToPOJO(data);
            }
            bindMotto();
        }
        // The cursor is closed once read, including when it has no rows.
        data.close();
    }

    public final void bindOpinionLink(final Intent intent) {
        if (intent != null) {
            // One listener starts the opinion screen from both the button and the whole content
            // frame.
            View.OnClickListener clickListener = (v) -> v.getContext().startActivity(intent);
            opinionsButton.setOnClickListener(clickListener);
            contentFrame.setOnClickListener(clickListener);
            contentFrame.setClickable(true);
            opinionsButton.setVisibility(VISIBLE);
        } else {
            // Without an intent the frame stops taking clicks and the button is hidden while
            // keeping its space.
            contentFrame.setClickable(false);
            opinionsButton.setVisibility(INVISIBLE);
        }
    }

    @Override
    public boolean hasContent() {
        return motto != null;
    }

    public final void bindMotto() {
        if (!hasContent()) return;
        upvoteCountView.setText(String.valueOf(motto.getUpvote()));
        downvoteCountView.setText(String.valueOf(motto.getDownvote()));
        refreshVoteIcons();
        String opinion = motto.getOpinionUrl();
        // The opinion link is used only when it matches the web URL pattern and UrlRouter can
        // build an intent for it.
        if (Patterns.WEB_URL.matcher(opinion).matches()) {
            Intent intent = UrlRouter.createIntentForUrl(getContext(), opinion);
            if (intent != null) {
                final String text = getResources().getString(R.string.motto_opinion_button);
                // The opinion count is appended only when positive, e.g. the label followed by "
                // (7)" for seven opinions.
                String rich = motto.getOpinionCount() > 0 ? text + " (" + motto.getOpinionCount() + ")" : text;
                opinionsButton.setText(rich);
                bindOpinionLink(intent);
            } else {
                bindOpinionLink(null);
            }
        } else {
            bindOpinionLink(null);
        }
        authorView.setText(motto.getAuthor());
        // Reset to the maximum before measuring, so a short motto replacing a long one is measured
        // at full size again.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, maxTextSize);
        textView.setText(motto.getText());
        int measuredWidth = textView.getMeasuredWidth();
        if (measuredWidth == 0) {
            // Not laid out yet: keep the maximum size and size the text again after layout.
            textView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // The listener removes itself on the first layout change, and bindMotto is
                    // posted again only when the new width is positive.
                    v.removeOnLayoutChangeListener(this);
                    if (right - left > 0) v.post(MottoRecyclerItem.this::bindMotto);
                }
            });
            // onPostBind still runs on this early path, before the text has been sized.
            onPostBind();
            return;
        }
        // Measures at the current width with unbounded height to get the line count at the maximum
        // size.
        textView.measure(View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // longer mottos get a smaller text size
        final int lineCount = textView.getLineCount();
        int ts = maxTextSize;
        if (lineCount >= 4) {
            ts = minTextSize;
        } else if (lineCount >= 3) {
            // With the default bounds this is 20 + (28 - 20) / 2 = 24 sp for three lines; four or
            // more lines get 20 sp.
            ts = minTextSize + (maxTextSize - minTextSize) / 2;
        }
        // One- and two-line mottos keep the maximum size already set above, so the size is only
        // set again when it differs.
        if (ts != maxTextSize) textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, ts);
        onPostBind();
    }

    public final void refreshVoteIcons() {
        if (motto != null) {
            // The icon reflects the locally stored vote, not the server counts. Icons are first
            // reset to their initial state, then switched to the voted state.
            int voteOption = voteStore.getMottoOption(motto.getId());
            if (likeImage != null) likeImage.setImageDrawable(likeImageDefault);
            if (dislikeImage != null) dislikeImage.setImageDrawable(dislikeImageDefault);
            // A stored option of 1 marks the like icon and 0 the dislike icon; any other value
            // leaves both at their defaults.
            if (voteOption == 1) {
                if (likeImage != null) likeImage.setImageResource(R.drawable.ic_motto_like);
            }
            if (voteOption == 0) {
                if (dislikeImage != null) dislikeImage.setImageResource(R.drawable.ic_motto_dislike);
            }
        }
    }

    @Override
    public AsyncDatabaseReader getAsyncDatabaseReader() {
        // Reads all columns of the motto rows whose category_id equals this widget's category id.
        return new AsyncDatabaseReader(this, PelbetroContract.Motto.CONTENT_URI,
                PelbetroContract.Motto.PROJECTION_ALL,
                "category_id=?",
                new String[]{String.valueOf(getWidgetCategory().getCategoryId())}, null);
    }

    @Override
    public View getContainerView() {
        return contentFrame;
    }

    @Override
    public void onClick(final View v) {
        // Taps during a pending vote are dropped; with no motto loaded nothing is sent and loading
        // stays false.
        if (loading) return;
        Request request = null;
        if (motto != null) {
            loading = true;
            if (v == likeLayout) {
                request = new VoteRequest(motto.getId(), 1, voteSuccessListener, voteErrorListener);
                // The option is set before the request completes because onVoteResult reads it to
                // decide which count to increase.
                motto.setOption(1);
            } else if (v == dislikeLayout) {
                request = new VoteRequest(motto.getId(), 0, voteSuccessListener, voteErrorListener);
                motto.setOption(0);
            }
            if (request != null) {
                // Vote requests carry a fixed tag, separate from the requestTag used by loadData.
                request.setTag("VOLLEY_MOTTO_TAG");
                ImageCacheManager.getInstance(getContext()).addRequest(request);
            }
            // The reaction is reported as soon as the tap is handled, before the server answers,
            // from the option just set.
            if (trackingInterface != null)
                trackingInterface.onMottoReaction(motto.getId(), motto.getOption() == 1 ? EventTracker.MottoReaction.LIKE : EventTracker.MottoReaction.DISLIKE);
        }
    }
}
