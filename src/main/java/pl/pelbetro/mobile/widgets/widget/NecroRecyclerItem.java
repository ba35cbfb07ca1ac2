/*
 * Shows a list of items from one optional-widget request as stacked cards. Each card has an
 * optional network image, a title with a comment count, and tap and long-press handlers that route
 * to an article URL. loadData blocks on a Volley future, stores the returned list as content, and
 * reports whether the ids or the number of child views changed. createItemView inflates one card
 * per position, and bindWidgets rebinds existing children in place; both go through bindItem. The
 * image size is computed once in the constructor from the screen width and copied into every image
 * view.
 */
package pl.pelbetro.mobile.widgets.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.core.util.Pair;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.RequestFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.imageloader.ImageCacheManager;
import app.widget.request.OptionalRequest;
import app.config.UrlRouter;
import app.util2.ConnectivityHelper;
import app.util2.DarkModeHelper;
import app.util2.ScreenInsets;
import app.util2.TextFormatter;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.model.pojo.NecroPOJO;
import pl.pelbetro.mobile.model.pojo.widget.OptionalPOJO;
import pl.pelbetro.mobile.widgets.imageview.FadeInNetworkImageView;
import pl.pelbetro.mobile.widgets.textview.EllipsizingTextViewWithCommentsNumber;

public class NecroRecyclerItem extends ContentOnlyResizableRecyclerItem<List<NecroPOJO>> {
    /**
     * Computed once, when the item is constructed, and shared by every card; nothing in this class
     * recomputes it later.
     */
    public final ConstraintLayout.LayoutParams imageLayoutParams;

    public NecroRecyclerItem(Context context, ConnectivityHelper.NetworkChangeListener networkChangeListener) {
        super(context, networkChangeListener);
        this.imageLayoutParams = createLayoutParams();
    }

    @Override
    public Parcelable saveState() {
        // Nothing is saved for this widget.
        return null;
    }

    @Override
    public void bindHeader() {
        //nothing
    }

    @Override
    public Pair<Boolean, Boolean> loadData(Handler handler) {
        final RequestFuture<OptionalPOJO> future = RequestFuture.newFuture();
        final OptionalRequest request = new OptionalRequest(future, future);
        request.setTag("OPTIONAL").setShouldCache(true);
        // The request may be answered from Volley's cache, so on a demanded refresh the cached
        // entry under this request's key is dropped first.
        if (getRefreshDemanded()) {
            ImageCacheManager.getInstance(getContext()).getRequestQueue().getCache().remove(request.getCacheKey());
        }
        ImageCacheManager.getInstance(getContext()).addRequest(request);
        // Taken before setContent replaces the list, so the comparison sees the previous ids; null
        // content yields an empty list.
        final ArrayList<Integer> oldNecroIds = getNecroIds(getContent());
        try {
            final OptionalPOJO optionalPOJO = future.get(5, TimeUnit.SECONDS);
            final List<NecroPOJO> necroPOJOList = optionalPOJO.getNecroPOJOList();
            final ArrayList<Integer> newNecroIds = getNecroIds(necroPOJOList);
            final boolean sameContent = sameIntegers(oldNecroIds, newNecroIds) && newNecroIds.size() == getContentView().getChildCount();
            setContent(necroPOJOList);
            return new Pair<>(true, !sameContent);
        } catch (Exception e) {
            return new Pair<>(false, false);
        }
    }

    /**
     * Returns ids in list order. Null input yields an empty list, never null.
     */
    public static ArrayList<Integer> getNecroIds(List<NecroPOJO> content) {
        final ArrayList<Integer> newNecroIds = new ArrayList<>();
        if (content != null) {
            for (int i = 0; i < content.size(); i++) {
                newNecroIds.add(content.get(i).getId());
            }
        }
        return newNecroIds;
    }

    @Override
    public View createItemView(int position, LayoutInflater layoutInflater, boolean isLast) {
        // The view is inflated with the content view as parent for its layout params but is not
        // attached. Only position 0 gets the visible top bar.
        final FrameLayout frameLayout = (FrameLayout) layoutInflater.inflate(R.layout.widget_necro_layout, getContentView(), false);
        return bindItem(getContent().get(position), frameLayout, isLast, position == 0);
    }

    @Override
    public boolean hasContent() {
        // Null content and an empty list both count as having no content.
        return getContent() != null && getContent().size() > 0;
    }

    @Override
    public int getItemCount() {
        // Separates content not yet set (-1) from an empty list (0).
        return getContent() == null ? -1 : getContent().size();
    }

    @Override
    public boolean isEmbedded() {
        return true;
    }

    @Override
    public int getDisplayCount() {
        if (getContent() == null) {
            return 0;
        }
        return super.getDisplayCount();
    }

    @Override
    public boolean bindWidgets() {
        // Rebinding in place only works when there is exactly one child per item; on a count
        // mismatch it returns false without touching any view.
        final int contentViews = getContentView().getChildCount();
        final int displayCount = getContent().size();
        if (contentViews != displayCount) {
            return false;
        }
        for (int i = 0; i < contentViews; i++) {
            final NecroPOJO item = getContent().get(i);
            bindItem(item, (FrameLayout) getContentView().getChildAt(i), i == contentViews - 1, i == 0);
        }
        return true;
    }

    /**
     * Mutates the views' existing layout params. The container's bottom margin equals the card's
     * left margin, doubled for the last item: a left margin of 8 px gives 8 for inner items and 16
     * for the last one.
     */
    public final FrameLayout bindItem(NecroPOJO pojo, FrameLayout frameLayout, boolean isLast, boolean isFirst) {
        final ConstraintLayout necroContainer = frameLayout.findViewById(R.id.necro_widget_container);
        final CardView card = necroContainer.findViewById(R.id.necro_widget_card);
        final ConstraintLayout.LayoutParams cardLayoutParams =
            (ConstraintLayout.LayoutParams) card.getLayoutParams();
        final FrameLayout.LayoutParams containerLayoutParams =
            (FrameLayout.LayoutParams) necroContainer.getLayoutParams();
        containerLayoutParams.bottomMargin =
            cardLayoutParams.leftMargin * (isLast ? 2 : 1);
        // When the cached orientation is not portrait, the card width comes from getItemWidth; in
        // portrait the inflated width is kept.
        if (!ScreenInsets.getInstance(getContext()).isPortraitCached()) {
            cardLayoutParams.width = getItemWidth();
        }
        card.setLayoutParams(cardLayoutParams);
        final TextView topBar = necroContainer.findViewById(R.id.necro_widget_top_bar);
        // Only the first card shows the top bar, so the list carries a single heading.
        topBar.setVisibility(isFirst ? View.VISIBLE : View.GONE);
        if (DarkModeHelper.INSTANCE.isSystemNightActive(getResources())) {
            topBar.setTextColor(Color.WHITE);
        } else {
            topBar.setTextColor(getContext().getResources().getColor(R.color.tsi_blue));
        }
        final FadeInNetworkImageView imageView = necroContainer.findViewById(R.id.necro_widget_image_view);
        // Each item's image takes the size computed in the constructor, keeping its own params.
        final ConstraintLayout.LayoutParams imageViewParams =
            (ConstraintLayout.LayoutParams) imageView.getLayoutParams();
        imageViewParams.width = imageLayoutParams.width;
        imageViewParams.height = imageLayoutParams.height;
        imageView.setLayoutParams(imageViewParams);
        // The image is loaded only for a non-empty string that matches a web URL pattern;
        // otherwise the view is hidden.
        if (TextFormatter.INSTANCE.hasText(pojo.getPhotoUrl()) && Patterns.WEB_URL.matcher(pojo.getPhotoUrl()).matches()) {
            imageView.setVisibility(View.VISIBLE);
            // With Volley's ImageLoader, onResponse runs once immediately with a cached bitmap or
            // null, then again when the download completes. Errors are dropped.
            ImageCacheManager.getInstance(getContext()).getMemoryLoader()
                    .get(pojo.getPhotoUrl(), new ImageLoader.ImageListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }

                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            imageView.setImageBitmap(response.getBitmap());
                        }
                    });
        } else {
            imageView.setVisibility(View.GONE);
        }
        final EllipsizingTextViewWithCommentsNumber necroTitle = necroContainer.findViewById(R.id.necro_widget_title);
        // The title is reset only when it changed, avoiding a re-ellipsize; the last bound title
        // is kept as a tag because the displayed text may be truncated or carry a suffix.
        if (!pojo.getTitle().equals(necroTitle.getTag(R.id.necro_widget_title)) || necroTitle.getCommentsNumber() != pojo.getCommentsNumber()) {
            necroTitle.setTextWithCommentsNumber(pojo.getTitle(), pojo.getCommentsNumber());
            necroTitle.setTag(R.id.necro_widget_title, pojo.getTitle());
        }
        // Built once per bind and captured by the tap lambda; the long-press path builds the same
        // URL again from the item.
        final String articleUrl = UrlRouter.buildArticleUrl(pojo.getId(), pojo.getTitle());
        card.setOnClickListener((cardView) -> onItemClick(articleUrl, cardView));
        card.setOnLongClickListener((cardView) -> onItemLongClick(pojo, cardView));
        return frameLayout;
    }

    private boolean onItemLongClick(NecroPOJO pojo, View cardView) {
        // Returns the listener's result, so the listener decides whether the long press is
        // consumed.
        return getWidgetOnClickListener().onLongPressed(cardView, "died", getWidgetCategory().getCategoryId(),
            UrlRouter.buildArticleUrl(pojo.getId(), pojo.getTitle()));
    }

    private void onItemClick(String url, View card) {
        getWidgetOnClickListener().onItemTapped(card, "died", getWidgetCategory().getCategoryId(), url);
    }

    /**
     * The width is a third of getWidthOrMinSide(false) and the height is two thirds of that width,
     * rounded. For example, 1080 gives a width of 360 and a height of 240.
     */
    public final ConstraintLayout.LayoutParams createLayoutParams() {
        final int width = (int) (ScreenInsets.getInstance(getContext()).getWidthOrMinSide(false) / 3f);
        final int height = Math.round(width * 0.66666666666f);
        return new ConstraintLayout.LayoutParams(width, height);
    }

    public final int getItemWidth() {
        return ScreenInsets.getInstance(getContext()).getWidthOrMinSide(false);
    }
}
