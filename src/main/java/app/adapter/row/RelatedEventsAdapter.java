/*
 * Lists related events in a RecyclerView built on NestedScrollAdapter. While the list can still
 * expand, the slot at the collapsed count's last index becomes a "more" entry that calls expand().
 * Event entries show a title, an optional date and a network thumbnail, with text and thumbnail
 * size scaled by textScale. The row layout carries the event URL as its tag for the shared click
 * and long-click listeners. Each holder remembers the URL it shows, so binding the same event
 * again returns early.
 */
package app.adapter.row;

import android.content.Context;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;

import app.imageloader.ImageCacheManager;
import app.util2.TextFormatter;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.model.pojo.article.ArticleEventRelatedPOJO;
import pl.pelbetro.mobile.widgets.foreground.ForegroundBoundedLinearLayout;
import pl.pelbetro.mobile.widgets.imageview.FadeInNetworkImageView;

/**
 * Adapter used to show related events, with an optional "more" item at the end.
 */
public class RelatedEventsAdapter extends NestedScrollAdapter {

    public final SparseArray<ArticleEventRelatedPOJO> events;
    public final int margin;
    /**
     * Passed straight to setTextSize, so it is read as sp. The date uses it as is, the title uses
     * 1.2 times it, and the thumbnail scales by textScale / 17.
     */
    public final int textScale;

    public final LayoutInflater inflater;

    /**
     * Memory-cache loader from ImageCacheManager, given to every thumbnail's setImageUrl.
     */
    public final ImageLoader imageLoader;

    public View.OnClickListener clickListener;

    public View.OnLongClickListener longClickListener;

    public RelatedEventsAdapter(Context context, SparseArray<ArticleEventRelatedPOJO> events,
                                View.OnClickListener clickListener, View.OnLongClickListener longClickListener,
                                int textScale) {
        super(context);
        this.events = events;
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        imageLoader = ImageCacheManager.getInstance(context).getMemoryLoader();
        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
        this.textScale = textScale;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = inflater.inflate(R.layout.list_item_article_related, parent, false);
        final RecyclerView.ViewHolder viewHolder = new RelatedEventViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final RelatedEventViewHolder viewHolder = (RelatedEventViewHolder) holder;
        // The "more" entry takes the last collapsed slot. With a collapsed count of 4 and more
        // events available, position 3 shows "more" and events 0–2 sit above it.
        final int lastIndex = NestedScrollAdapter.getCollapsedCount() - 1;

        if (position == lastIndex && canExpand()) {
            // Show more button
            viewHolder.layout.setOnClickListener(view -> onMoreClicked(view));
            viewHolder.layout.setOnLongClickListener(null);
            // The tag is cleared so this row no longer carries the URL of the event it showed
            // before.
            viewHolder.layout.setTag(null);

            viewHolder.titleView.setText(R.string.fragment_article_related_more);
            viewHolder.titleView.setTextSize(textScale);
            viewHolder.titleView.setGravity(Gravity.CENTER);
            viewHolder.titleView.setMinHeight(getMinHeight());

            viewHolder.dateView.setVisibility(View.GONE);
            viewHolder.thumbView.setVisibility(View.GONE);
            // Clearing the bound URL makes the holder's next event bind run in full, which undoes
            // the centered, date-less, thumb-less "more" layout.
            viewHolder.setBoundUrl(null);
            return;
        }

        // Events are read in the SparseArray's index order, not by key.
        final ArticleEventRelatedPOJO event = events.valueAt(position);

        if (TextFormatter.INSTANCE.hasText(viewHolder.getBoundUrl()) && viewHolder.getBoundUrl().equals(event.getUrl())) {
            return; // already bound
        }

        viewHolder.titleView.setText(event.getTitle());
        // Titles are 1.2 times textScale in sp. A textScale of 15 gives 18 sp.
        viewHolder.titleView.setTextSize(1.2f * textScale);
        viewHolder.titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        viewHolder.titleView.setMinHeight(0);

        final boolean hasDate = TextFormatter.INSTANCE.hasText(event.getDate());

        if (hasDate) {
            viewHolder.dateView.setText(event.getDate());
            viewHolder.dateView.setTextSize(textScale);
        }

        viewHolder.dateView.setVisibility(hasDate ? View.VISIBLE : View.GONE);

        // Sizes are scaled relative to a text scale of 17; at 17 they stay the same, at 34 they
        // double. The layout params are multiplied in place, so this is done only once per holder.
        if (!viewHolder.thumbScaled) {
            viewHolder.thumbView.getLayoutParams().width *= (textScale / 17f);
            viewHolder.thumbView.getLayoutParams().height *= (textScale / 17f);
            viewHolder.thumbScaled = true;
        }

        // image
        if (TextFormatter.INSTANCE.hasText(event.getImageUrl())) {
            viewHolder.thumbView.setImageUrl(event.getImageUrl(), imageLoader);
        } else {
            // The null URL clears any image a recycled holder still shows before the placeholder
            // background is set.
            viewHolder.thumbView.setImageUrl(null, imageLoader);
            viewHolder.thumbView.setBackgroundResource(R.drawable.placeholder);
        }
        // Needed because the "more" layout may have hidden the thumbnail on this holder.
        viewHolder.thumbView.setVisibility(View.VISIBLE);

        viewHolder.setBoundUrl(event.getUrl());
        // Margins follow: 8 dp below every event, and 8 dp above only the first one.
        bindClick(viewHolder.layout, event.getUrl());

        ((RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams()).bottomMargin = margin;
        ((RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams()).topMargin = (position == 0 ? margin : 0);
    }

    private void onMoreClicked(View view) {
        expand();
    }

    @Override
    public int getTotalCount() {
        // Reports every event, not only the collapsed subset.
        return events.size();
    }

    public final void bindClick(View view, String url) {
        final Object articleUrl = url;
        // The URL is stored as the view tag because the same click and long-click listener objects
        // serve every row.
        view.setTag(articleUrl);
        view.setOnClickListener(clickListener);
        view.setOnLongClickListener(longClickListener);
    }

    public class RelatedEventViewHolder extends RecyclerView.ViewHolder {

        public final ForegroundBoundedLinearLayout layout;
        public final TextView titleView;
        public final TextView dateView;
        public final FadeInNetworkImageView thumbView;

        /**
         * Null until the first event bind, and reset to null by the "more" entry.
         */
        public String boundUrl = null;

        /**
         * Guards the in-place multiplication of the thumbnail layout params, so the scale applies
         * once per holder.
         */
        public boolean thumbScaled = false;

        public RelatedEventViewHolder(View v) {
            super(v);
            layout = v.findViewById(R.id.list_item_article_related_layout);
            titleView = v.findViewById(R.id.list_item_article_related_title);
            dateView = v.findViewById(R.id.list_item_article_related_desc);
            thumbView = v.findViewById(R.id.list_item_article_related_thumb);

            thumbView.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        public String getBoundUrl() {
            return boundUrl;
        }

        public void setBoundUrl(String boundUrl) {
            this.boundUrl = boundUrl;
        }
    }
}
