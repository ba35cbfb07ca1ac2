/*
 * Holds a horizontal news card whose title and photo are sized straight from the given margin
 * params, with no scaling, and whose title can be centred. The two-argument constructor delegates
 * with centered false. resetPosition clears the new marker, the title with its comment count, both
 * card listeners and the photo, so a reused holder starts blank.
 */
package app.ui.holder;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;

import app.animation.FabAnimations;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.adapter.recycler.RecyclerAdapterUtils;
import pl.pelbetro.mobile.widgets.article.ShimmerLayout;
import pl.pelbetro.mobile.widgets.imageview.FadeInNetworkImageView;
import pl.pelbetro.mobile.widgets.textview.EllipsizingTextViewWithCommentsNumber;

public class HorizontalNewsViewHolder extends BaseViewHolder {

    public final CardView cardView;
    public final EllipsizingTextViewWithCommentsNumber titleView;
    public final FadeInNetworkImageView photoView;
    public final ShimmerLayout shimmerLayout;

    public HorizontalNewsViewHolder(View view, ViewGroup.MarginLayoutParams layoutParams) {
        this(view, layoutParams, false);
    }

    @Override
    public void stopShimmer() {
        FabAnimations.updateShimmer(shimmerLayout, false, false);
    }

    @Override
    public void resetPosition() {
        super.resetPosition();

        titleView.setIsNew(false);
        titleView.setTextWithCommentsNumber("", 0);

        cardView.setOnClickListener(null);
        cardView.setOnLongClickListener(null);

        RecyclerAdapterUtils.clearImage(photoView);
    }

    /**
     * The views are looked up in the supplied layout rather than inflated here; sizes are copied
     * one to one, so a 320 x 180 params object gives a 320 px wide title and a 320 x 180 photo.
     */
    public HorizontalNewsViewHolder(View layout, ViewGroup.MarginLayoutParams layoutParams, boolean centered) {
        super(layout);
        cardView = layout.findViewById(R.id.horizontal_news_cardview);
        titleView = layout.findViewById(R.id.horizontal_news_title);
        titleView.getLayoutParams().width = layoutParams.width;

        if(centered)
            titleView.setGravity(Gravity.CENTER);

        photoView = layout.findViewById(R.id.horizontal_news_photo);
        photoView.getLayoutParams().width = layoutParams.width;
        photoView.getLayoutParams().height = layoutParams.height;
        photoView.setDefaultImageResId(R.drawable.placeholder);
        photoView.setErrorImageResId(R.drawable.placeholder);

        shimmerLayout = layout.findViewById(R.id.horizontal_news_shimmer);
    }
}
