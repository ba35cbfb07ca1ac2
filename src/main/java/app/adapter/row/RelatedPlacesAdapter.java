/*
 * Lists related places in a RecyclerView built on NestedScrollAdapter. While the list can still
 * expand, the slot at the collapsed count's last index becomes a "more" entry that calls expand().
 * Place entries show a title, an optional address and a thumbnail box scaled by textScale. The box
 * always holds a half-size copy of a default place bitmap, not a network image. The row layout
 * carries the place URL as its tag for the shared click and long-click listeners, and a bound URL
 * per holder lets the same place skip a rebind.
 */
package app.adapter.row;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util2.TextFormatter;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.model.pojo.article.ArticlePlaceRelatedPOJO;
import pl.pelbetro.mobile.widgets.foreground.ForegroundBoundedLinearLayout;
import pl.pelbetro.mobile.widgets.imageview.FadeInNetworkImageView;

/**
 * Adapter used to show related places, with an optional "more" item at the end.
 */
public class RelatedPlacesAdapter extends NestedScrollAdapter {

    /**
     * Kept so each full bind can decode the default place drawable.
     */
    public final Context context;
    public final SparseArray<ArticlePlaceRelatedPOJO> places;

    public final int margin;
    public final int textScale;

    public final LayoutInflater inflater;

    public View.OnClickListener clickListener;

    public View.OnLongClickListener longClickListener;

    public RelatedPlacesAdapter(Context context, SparseArray<ArticlePlaceRelatedPOJO> places,
                                View.OnClickListener clickListener, View.OnLongClickListener longClickListener,
                                int textScale) {
        super(context);
        this.context = context;
        this.places = places;
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
        this.textScale = textScale;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = inflater.inflate(R.layout.list_item_article_related, parent, false);
        final RecyclerView.ViewHolder vh = new RelatedPlaceViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final RelatedPlaceViewHolder viewHolder = (RelatedPlaceViewHolder) holder;
        final int lastIndex = NestedScrollAdapter.getCollapsedCount() - 1;

        // The "more" entry replaces the place that would sit in the last collapsed slot. With a
        // collapsed count of 4, position 3 becomes "more".
        if (position == lastIndex && canExpand()) {
            // Show more button
            viewHolder.layout.setOnClickListener(view -> onMoreClicked(view));
            viewHolder.layout.setOnLongClickListener(null);
            // The tag is cleared so this row no longer carries the URL of the place it showed
            // before.
            viewHolder.layout.setTag(null);

            viewHolder.titleView.setText(R.string.fragment_article_related_more);
            viewHolder.titleView.setGravity(Gravity.CENTER);
            viewHolder.titleView.setMinHeight(getMinHeight());

            viewHolder.dateView.setVisibility(View.GONE);
            viewHolder.thumbView.setVisibility(View.GONE);
            // Clearing the bound URL makes the holder's next place bind run in full, which
            // restores gravity, min height and visibility.
            viewHolder.setBoundUrl(null);
            return;
        }

        // Places are read in the SparseArray's index order, not by key.
        final ArticlePlaceRelatedPOJO place = places.valueAt(position);

        if (TextFormatter.INSTANCE.hasText(viewHolder.getBoundUrl()) && viewHolder.getBoundUrl().equals(place.getUrl())) {
            return; // already bound
        }

        viewHolder.titleView.setText(place.getTitle());
        viewHolder.titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // The size is truncated to whole sp: a textScale of 15 gives 18 sp and 16 gives 19 sp
        // (from 19.2).
        viewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int)(1.2f * textScale));
        viewHolder.titleView.setMinHeight(0);

        // Despite its name, this flag tracks whether the place has an address; the address fills
        // the second text line.
        final boolean hasDate = TextFormatter.INSTANCE.hasText(place.getAddress());

        if (hasDate) {
            viewHolder.dateView.setText(place.getAddress());
            viewHolder.dateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textScale);
        }

        viewHolder.dateView.setVisibility(hasDate ? View.VISIBLE : View.GONE);

        ViewGroup.LayoutParams layoutParams = viewHolder.thumbView.getLayoutParams();
        // Sizes are scaled relative to a text scale of 17, starting from the inflated base size.
        layoutParams.height = (int) (viewHolder.baseThumbHeight * (textScale / 17f));
        // Recomputed from the base size on every bind, so repeated binds never compound. A 120 ×
        // 90 px base at textScale 20 becomes 141 × 105 px.
        layoutParams.width = (int) (viewHolder.baseThumbWidth * (textScale / 17f));

        final Bitmap defaultBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.place_default);
        // Scaled to half the box in each dimension, so the 141 × 105 px box above gets a 70 × 52
        // px bitmap, which CENTER_INSIDE centers. The full-size decode is recycled right after
        // scaling.
        final Bitmap otherBitmap = Bitmap.createScaledBitmap(defaultBitmap, layoutParams.width / 2, layoutParams.height / 2, true);
        defaultBitmap.recycle();

        viewHolder.thumbView.setImageBitmap(otherBitmap);
        viewHolder.thumbView.setVisibility(View.VISIBLE);

        viewHolder.setBoundUrl(place.getUrl());
        // Margins follow: 8 dp below every place, and 8 dp above only the first one.
        bindClick(viewHolder.layout, place.getUrl());

        ((RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams()).bottomMargin = margin;
        ((RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams()).topMargin = (position == 0 ? margin : 0);
    }

    private void onMoreClicked(View view) {
        expand();
    }

    @Override
    public int getTotalCount() {
        // Reports every place, not only the collapsed subset.
        return places.size();
    }

    public final void bindClick(View view, String url) {
        final Object articleUrl = url;
        // The URL is stored as the view tag because the same click and long-click listener objects
        // serve every row.
        view.setTag(articleUrl);
        view.setOnClickListener(clickListener);
        view.setOnLongClickListener(longClickListener);
    }

    public class RelatedPlaceViewHolder extends RecyclerView.ViewHolder {

        public final ForegroundBoundedLinearLayout layout;
        public final TextView titleView;
        public final TextView dateView;
        public final FadeInNetworkImageView thumbView;

        public String boundUrl = null;

        private final int baseThumbWidth;
        private final int baseThumbHeight;

        public RelatedPlaceViewHolder(View v) {
            super(v);
            layout = v.findViewById(R.id.list_item_article_related_layout);
            titleView = v.findViewById(R.id.list_item_article_related_title);
            dateView = v.findViewById(R.id.list_item_article_related_desc);
            thumbView = v.findViewById(R.id.list_item_article_related_thumb);

            // Margins are zeroed before the base size is read, so only the layout's width and
            // height feed the scaling.
            thumbView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            ((ViewGroup.MarginLayoutParams)thumbView.getLayoutParams()).setMargins(0, 0, 0, 0);
            // Captured once from the inflated layout and never changed, so each bind scales from
            // the same starting size.
            baseThumbWidth = thumbView.getLayoutParams().width;
            baseThumbHeight = thumbView.getLayoutParams().height;
        }

        public String getBoundUrl() {
            return boundUrl;
        }

        public void setBoundUrl(String boundUrl) {
            this.boundUrl = boundUrl;
        }
    }
}
