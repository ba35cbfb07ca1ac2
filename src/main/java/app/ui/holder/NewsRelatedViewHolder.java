/*
 * Holds a related-news card found by id in a supplied layout, with a sponsored flag view and a
 * title that can be centred. Title width and photo width and height are copied from the given
 * params. It inherits resetPosition from BaseViewHolder, so resetting it only returns the bound id
 * to -1.
 */
package app.ui.holder;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;

import app.animation.FabAnimations;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.widgets.article.ShimmerLayout;
import pl.pelbetro.mobile.widgets.imageview.FadeInNetworkImageView;
import pl.pelbetro.mobile.widgets.textview.EllipsizingTextViewWithCommentsNumber;

public class NewsRelatedViewHolder extends BaseViewHolder {

    public final CardView cardView;
    public final EllipsizingTextViewWithCommentsNumber titleView;
    public final FadeInNetworkImageView photoView;
    public final View sponsoredFlag;
    public final ShimmerLayout shimmerLayout;

    public NewsRelatedViewHolder(View layout, ViewGroup.MarginLayoutParams layoutParams) {
        // Delegates with centered false, leaving the title's gravity as the layout defines it.
        this(layout, layoutParams, false);
    }

    @Override
    public void stopShimmer() {
        FabAnimations.updateShimmer(shimmerLayout, false, false);
    }

    public NewsRelatedViewHolder(View layout, ViewGroup.MarginLayoutParams layoutParams, boolean centered) {
        super(layout);
        cardView = layout.findViewById(R.id.news_related_cardview);
        titleView = layout.findViewById(R.id.news_related_title);
        titleView.getLayoutParams().width = layoutParams.width;

        if(centered)
            titleView.setGravity(Gravity.CENTER);

        photoView = layout.findViewById(R.id.news_related_photo);
        photoView.getLayoutParams().width = layoutParams.width;
        photoView.getLayoutParams().height = layoutParams.height;
        photoView.setDefaultImageResId(R.drawable.placeholder);
        photoView.setErrorImageResId(R.drawable.placeholder);

        // sponsoredFlag is only looked up here; its visibility stays as the layout sets it until a
        // caller changes it.
        sponsoredFlag = layout.findViewById(R.id.news_related_sponsored_flag);

        shimmerLayout = layout.findViewById(R.id.news_related_shimmer);
    }
}
