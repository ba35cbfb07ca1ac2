/*
 * Inflates a movie premiere card, unattached, and sizes its title width and its photo width and
 * height exactly to the given margin params. resetPosition hides and empties the title, removes
 * the card's click and long-click listeners and clears the photo, so whoever binds the holder
 * again has to make the title visible when it should show.
 */
package app.ui.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;

import app.animation.FabAnimations;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.adapter.recycler.RecyclerAdapterUtils;
import pl.pelbetro.mobile.widgets.article.ShimmerLayout;
import pl.pelbetro.mobile.widgets.imageview.FadeInNetworkImageView;
import pl.pelbetro.mobile.widgets.textview.EllipsizingTextView;

public class MoviePremiereViewHolder extends BaseViewHolder {

    public final CardView cardView;
    public final EllipsizingTextView titleView;
    public final FadeInNetworkImageView photoView;
    public final ShimmerLayout shimmerLayout;

    public MoviePremiereViewHolder(LayoutInflater inflater, ViewGroup parent, ViewGroup.MarginLayoutParams layoutParams) {
        // attachToRoot is false so RecyclerView can add the view itself; the parent is passed so
        // the root view's layout params are generated from it.
        super(inflater.inflate(R.layout.movie_premiere_horizontal_item, parent, false));

        cardView = itemView.findViewById(R.id.horizontal_movie_premiere_cardview);

        titleView = itemView.findViewById(R.id.horizontal_movie_premiere_title);
        titleView.getLayoutParams().width = layoutParams.width;

        photoView = itemView.findViewById(R.id.horizontal_movie_premiere_photo);
        photoView.getLayoutParams().height = layoutParams.height;
        photoView.getLayoutParams().width = layoutParams.width;
        // The placeholder drawable serves as both the default and the error image of the photo.
        photoView.setDefaultImageResId(R.drawable.placeholder);
        photoView.setErrorImageResId(R.drawable.placeholder);

        shimmerLayout = itemView.findViewById(R.id.horizontal_movie_premiere_shimmer);
    }

    @Override
    public void stopShimmer() {
        FabAnimations.updateShimmer(shimmerLayout, false, false);
    }

    @Override
    public void resetPosition() {
        super.resetPosition();

        titleView.setVisibility(View.GONE);
        titleView.setText("");

        cardView.setOnClickListener(null);
        cardView.setOnLongClickListener(null);

        RecyclerAdapterUtils.clearImage(photoView);
    }
}
