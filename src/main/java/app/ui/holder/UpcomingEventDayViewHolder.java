/*
 * Holds the views of one recycler card for an upcoming event day: a bottom label, day-of-month and
 * month texts, a photo with a cover and a shimmer. The constructor sizes the label and photo from
 * the given layout params and gives the photo a red default and error image. resetPosition blanks
 * the texts, click handlers and image and hides the date block and cover, so a recycled holder
 * shows nothing from its last binding.
 */
package app.ui.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.animation.FabAnimations;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.adapter.recycler.RecyclerAdapterUtils;
import pl.pelbetro.mobile.widgets.article.ShimmerLayout;
import pl.pelbetro.mobile.widgets.imageview.FadeInNetworkImageView;

public class UpcomingEventDayViewHolder extends BaseViewHolder {
    public final TextView dayLabelView;
    public final View dateLayoutView;
    public final TextView dayOfMonthView;
    public final TextView monthView;
    public final FadeInNetworkImageView photoView;
    public final View photoCoverView;
    public final ShimmerLayout shimmerLayout;

    public final CardView cardView;

    public UpcomingEventDayViewHolder(View itemView, ViewGroup.MarginLayoutParams marginLayoutParams) {
        super(itemView);

        cardView = itemView.findViewById(R.id.upcoming_event_day_horizontal_cardview);
        dayLabelView = itemView.findViewById(R.id.upcoming_event_day_horizontal_bottom_label);
        // The label matches the photo width so the card's columns line up.
        dayLabelView.getLayoutParams().width = marginLayoutParams.width;
        monthView = itemView.findViewById(R.id.upcoming_event_day_horizontal_month);
        dayOfMonthView = itemView.findViewById(R.id.upcoming_event_day_horizontal_day_of_month);
        dateLayoutView = itemView.findViewById(R.id.upcoming_event_day_horizontal_date_layout);
        photoView = itemView.findViewById(R.id.upcoming_event_day_horizontal_photo);
        photoView.getLayoutParams().width = marginLayoutParams.width;
        photoView.getLayoutParams().height = marginLayoutParams.height;
        photoView.setDefaultImageResId(R.drawable.bg_default_red);
        photoView.setErrorImageResId(R.drawable.bg_default_red);
        photoCoverView = itemView.findViewById(R.id.upcoming_event_day_horizontal_photo_cover);
        shimmerLayout = itemView.findViewById(R.id.upcoming_event_day_shimmer);
    }

    @Override
    public void stopShimmer() {
        // Both false flags are passed to the shared shimmer helper to end the loading effect.
        FabAnimations.updateShimmer(shimmerLayout, false, false);
    }

    @Override
    public void resetPosition(){
        super.resetPosition();

        dayLabelView.setText("");
        dayOfMonthView.setText("");
        monthView.setText("");
        cardView.setOnClickListener(null);
        cardView.setOnLongClickListener(null);
        RecyclerAdapterUtils.clearImage(photoView);
        // Hidden on reset, so binding code must show the date layout and cover again when it needs
        // them.
        dateLayoutView.setVisibility(View.GONE);
        photoCoverView.setVisibility(View.GONE);
    }
}
