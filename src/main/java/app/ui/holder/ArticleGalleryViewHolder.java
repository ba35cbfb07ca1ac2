/*
 * Holds the views of a gallery card: a card, a scalable aspect-ratio network photo and a shimmer
 * layout, found by id in a view passed in, with the placeholder drawable set as both the default
 * and the error image.
 */
package app.ui.holder;

import android.view.View;

import androidx.cardview.widget.CardView;

import app.animation.FabAnimations;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.widgets.article.ShimmerLayout;
import pl.pelbetro.mobile.widgets.imageview.ScalableAspectRatioNetworkImageView;

public class ArticleGalleryViewHolder extends BaseViewHolder {

    public final CardView cardView;
    public final ScalableAspectRatioNetworkImageView photoView;
    public final ShimmerLayout shimmerLayout;

    public ArticleGalleryViewHolder(View view) {
        super(view);
        cardView = view.findViewById(R.id.article_gallery_horizontal_cardview);
        photoView = view.findViewById(R.id.article_gallery_horizontal_photo);
        photoView.setDefaultImageResId(R.drawable.placeholder);
        photoView.setErrorImageResId(R.drawable.placeholder);

        shimmerLayout = view.findViewById(R.id.article_gallery_horizontal_shimmer);
    }

    /**
     * Stops this card's shimmer through updateShimmer with both flags false;
     * BoundCursorAdapter.stopAllShimmers reaches it for each bound holder.
     */
    @Override
    public void stopShimmer() {
        FabAnimations.updateShimmer(shimmerLayout, false, false);
    }

}
