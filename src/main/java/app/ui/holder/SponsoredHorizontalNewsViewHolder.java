/*
 * Adds a sponsored flag to the horizontal news card, built with the title not centred, and hides
 * that flag on every reset after the parent reset runs.
 */
package app.ui.holder;

import android.view.View;
import android.view.ViewGroup;

import pl.pelbetro.mobile.R;

public class SponsoredHorizontalNewsViewHolder extends HorizontalNewsViewHolder {

    public final View sponsoredFlag;

    public SponsoredHorizontalNewsViewHolder(View view, ViewGroup.MarginLayoutParams layoutParams) {
        super(view, layoutParams);
        sponsoredFlag = view.findViewById(R.id.horizontal_news_sponsored_flag);
    }

    @Override
    public void resetPosition() {
        super.resetPosition();
        sponsoredFlag.setVisibility(View.GONE);
    }
}
