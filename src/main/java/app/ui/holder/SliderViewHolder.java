/*
 * Inflates a slider card with a title, a photo, a play icon and a shimmer, sizing the outer layout
 * to the full width and the title height, photo and play icon to 1/2.4 of the given params.
 * resetPosition empties the title, sets white text on black, removes the card listeners, hides the
 * play icon and clears the photo.
 */
package app.ui.holder;

import android.graphics.Color;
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

public class SliderViewHolder extends BaseViewHolder{

    public final CardView cardView;
    public final EllipsizingTextView titleView;
    public final FadeInNetworkImageView photoView;
    public final ShimmerLayout shimmerLayout;
    public final View playIconView;

    public SliderViewHolder(LayoutInflater inflater, ViewGroup parent, ViewGroup.MarginLayoutParams layoutParams) {
        super(inflater.inflate(R.layout.slider_horizontal_item, parent, false));

        cardView = itemView.findViewById(R.id.horizontal_slider_cardview);

        itemView.findViewById(R.id.horizontal_slider_layout).getLayoutParams().width = layoutParams.width;
        titleView = itemView.findViewById(R.id.horizontal_slider_title);

        // For a 500 x 480 params object the title and photo get 480 / 2.4 = 200 px height and the
        // photo 500 / 2.4 = 208 px width after (int) truncation.
        titleView.getLayoutParams().height = (int)(layoutParams.height / 2.4f);
        photoView = itemView.findViewById(R.id.horizontal_slider_photo);
        photoView.getLayoutParams().height = (int)(layoutParams.height / 2.4f);
        photoView.getLayoutParams().width = (int)(layoutParams.width/2.4f);
        photoView.setDefaultImageResId(R.drawable.placeholder);
        photoView.setErrorImageResId(R.drawable.placeholder);

        // This copy must stay after the photo width is set, as it reads the already scaled value.
        playIconView = itemView.findViewById(R.id.horizontal_slider_photo_play_icon);
        // the play icon spans the same width as the photo
        playIconView.getLayoutParams().width = photoView.getLayoutParams().width;

        shimmerLayout = itemView.findViewById(R.id.horizontal_slider_shimmer);
    }

    @Override
    public void stopShimmer() {
        FabAnimations.updateShimmer(shimmerLayout, false, false);
    }

    @Override
    public void resetPosition() {
        super.resetPosition();
        titleView.setText("");
        // White text on black is the reset state that the next bind starts from.
        titleView.setBackgroundColor(Color.BLACK);
        titleView.setTextColor(Color.WHITE);

        cardView.setOnClickListener(null);
        cardView.setOnLongClickListener(null);

        playIconView.setVisibility(View.GONE);
        RecyclerAdapterUtils.clearImage(photoView);
    }
}
