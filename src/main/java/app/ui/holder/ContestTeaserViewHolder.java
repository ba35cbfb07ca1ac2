/*
 * Inflates and sizes a contest teaser card and clears it again for reuse. The constructor inflates
 * the layout without attaching it, stretches the outer layout to the full width from the given
 * params and sizes the left column and photo to 1/2.4 of them. resetPosition puts back a fixed
 * title text, hides the reward parts, drops the click handlers and clears the photo, so a recycled
 * card shows nothing from its last item.
 */
package app.ui.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.animation.FabAnimations;
import app.util2.TextFormatter;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.adapter.recycler.RecyclerAdapterUtils;
import pl.pelbetro.mobile.widgets.article.ShimmerLayout;
import pl.pelbetro.mobile.widgets.imageview.FadeInNetworkImageView;
import pl.pelbetro.mobile.widgets.textview.EllipsizingTextView;

public class ContestTeaserViewHolder extends BaseViewHolder {

    public final CardView cardView;
    public final EllipsizingTextView titleView;
    public final FadeInNetworkImageView photoView;
    public final ShimmerLayout shimmerLayout;
    public final TextView rewardTitleView, rewardNumberView, rewardTextView;
    public final LinearLayout rewardLayout;
    public final ImageView rewardIconView;

    public ContestTeaserViewHolder(LayoutInflater inflater, ViewGroup parent, ViewGroup.MarginLayoutParams layoutParams) {
        super(inflater.inflate(R.layout.contest_teaser_horizontal_item, parent, false));

        cardView = itemView.findViewById(R.id.horizontal_contest_teaser_cardview);

        // Only width and height are read from layoutParams; the object itself is never attached to
        // a view.
        itemView.findViewById(R.id.horizontal_contest_teaser_layout).getLayoutParams().width = layoutParams.width;
        titleView = itemView.findViewById(R.id.horizontal_contest_teaser_title);

        // The (int) cast truncates: with a 300 px height both the left column and the photo get
        // 300 / 2.4 = 125 px, and a 360 px width gives the photo 150 px.
        itemView.findViewById(R.id.horizontal_contest_teaser_left_side_layout).getLayoutParams().height = (int)(layoutParams.height / 2.4f);
        photoView = itemView.findViewById(R.id.horizontal_contest_teaser_photo);
        photoView.getLayoutParams().height = (int)(layoutParams.height / 2.4f);
        photoView.getLayoutParams().width = (int)(layoutParams.width/2.4f);
        photoView.setDefaultImageResId(R.drawable.placeholder);
        photoView.setErrorImageResId(R.drawable.placeholder);

        rewardTitleView = itemView.findViewById(R.id.horizontal_contest_teaser_reward_title);
        rewardLayout = itemView.findViewById(R.id.horizontal_contest_teaser_reward_layout);
        rewardIconView = itemView.findViewById(R.id.horizontal_contest_teaser_reward_icon);
        rewardNumberView = itemView.findViewById(R.id.horizontal_contest_teaser_reward_number);
        rewardTextView = itemView.findViewById(R.id.horizontal_contest_teaser_reward_text);


        shimmerLayout = itemView.findViewById(R.id.horizontal_contest_teaser_shimmer);
    }

    @Override
    public void stopShimmer() {
        FabAnimations.updateShimmer(shimmerLayout, false, false);
    }

    @Override
    public void resetPosition() {
        super.resetPosition();


        // A fixed text is passed through truncateAndHighlight with -1 and true, then set through
        // applyHighlight(true, false).
        CharSequence ellipsized = TextFormatter.INSTANCE.truncateAndHighlight(titleView.getContext(), "aaaaaa aaaa aaaaa aa aaaaaaaa", -1, true);
        titleView.applyHighlight(true, false).setText(ellipsized);

        rewardLayout.setVisibility(View.GONE);
        rewardTitleView.setVisibility(View.GONE);

        // Nulling both listeners keeps a recycled card from firing the handlers set for its
        // previous item.
        cardView.setOnClickListener(null);
        cardView.setOnLongClickListener(null);

        RecyclerAdapterUtils.clearImage(photoView);
    }
}
