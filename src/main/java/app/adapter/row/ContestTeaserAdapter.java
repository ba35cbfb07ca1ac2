/*
 * Binds contest teaser cards from database Cursor rows by overriding the hooks of
 * BoundCursorAdapter: row and holder comparison, id column, layout sizing and binding. Each bind
 * parses the row into a ContestTeaserPOJO. A null cursor or a row that fails to parse shows a
 * shimmer placeholder with no click handling. Reward color and reward title are refreshed on every
 * bind. Title, reward split, photo and click listeners are rebuilt only when the holder's bound id
 * differs from the row id. Taps and long presses pass the teaser URL to the base class callback
 * under the name "contests_teaser".
 */
package app.adapter.row;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.holder.ContestTeaserViewHolder;
import app.animation.FabAnimations;
import app.assist.ViewEventListener;
import app.util2.ScreenInsets;
import app.util2.TextFormatter;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.adapter.recycler.RecyclerAdapterUtils;
import pl.pelbetro.mobile.model.db.dao.widget.ContestTeaserDAO;
import pl.pelbetro.mobile.model.pojo.widget.ContestTeaserPOJO;

public class ContestTeaserAdapter extends BoundCursorAdapter<ContestTeaserViewHolder> {

    /**
     * Pixel width allowed per character of the reward number: 20 dp converted with the display
     * density. On a 3x screen that is 60 px, so a three-digit number gets 180 px.
     */
    public int rewardCharWidth;

    public ContestTeaserAdapter(Context context, Cursor cursor, RecyclerView recyclerView, ViewEventListener viewEventListener) {
        super(context, recyclerView, cursor, viewEventListener);

        rewardCharWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
    }

    @Override
    public boolean areContentsTheSame(Cursor oldSnapshot, Cursor cursor) {

        final ContestTeaserPOJO item = ContestTeaserDAO.parseCursorToPOJO(cursor);
        final ContestTeaserPOJO cs = ContestTeaserDAO.parseCursorToPOJO(oldSnapshot);

        // Both rows must parse, and title, reward and URL must be non-null, because they are
        // compared with equals on the new row. Only the photo URL comparison allows null.
        return item != null && cs != null &&
                item.getTitle().equals(cs.getTitle()) &&
                item.getReward().equals(cs.getReward()) &&
                item.getUrl().equals(cs.getUrl()) &&
                item.getActive() == cs.getActive() &&
                item.getEnded() == cs.getEnded() &&
                item.getUrl().equals(cs.getUrl()) &&
                (cs.getPhotoUrl() == null ? item.getPhotoUrl() == null : cs.getPhotoUrl().equals(item.getPhotoUrl()));
    }

    @Override
    public String getIdColumnName() {
        return "_id";
    }

    @Override
    public ViewGroup.MarginLayoutParams createLayoutParams(Context context) {
        // The size factor is 2.3 when isTablet(context, true) holds, 1.7 when only
        // isTablet(context, false) holds, and 1.2 otherwise.
        return RecyclerAdapterUtils.createSizedLayoutParams(context, 1.0f / 0.75f, ScreenInsets.isTablet(context, true) ? 2.3f : (ScreenInsets.isTablet(context, false) ? 1.7f : 1.2f), false);
    }

    @Override
    public boolean areItemsTheSame(ContestTeaserViewHolder holder, ContestTeaserViewHolder holder2) {
        // Compares what the two holders currently display (title, reward texts and reward
        // visibilities), not the underlying row data.
        return TextFormatter.INSTANCE.isSameTextView(holder.titleView, holder2.titleView) &&
                holder.rewardNumberView.getVisibility() == holder2.rewardNumberView.getVisibility() &&
                holder.rewardTextView.getVisibility() == holder2.rewardTextView.getVisibility() &&
                holder.rewardLayout.getVisibility() == holder2.rewardLayout.getVisibility() &&
                holder.rewardTitleView.getText().equals(holder2.rewardTitleView.getText()) &&
                holder.rewardNumberView.getText().equals(holder2.rewardNumberView.getText()) &&
                holder.rewardTextView.getText().equals(holder2.rewardTextView.getText());
    }

    @Override
    public void bindViewHolder(ContestTeaserViewHolder holder, Cursor cursor, int position) {
        // A null cursor or unparsable row binds a placeholder: listeners are cleared and the shimmer runs.
        final ContestTeaserPOJO item = cursor == null ? null : ContestTeaserDAO.parseCursorToPOJO(cursor);
        if (item == null) {
            clearClickListeners(holder.cardView);
            FabAnimations.updateShimmer(holder.shimmerLayout, true, false);
            holder.resetPosition();
            return;
        }

        // Black remains when the color string is blank or Color.parseColor rejects it.
        int color = Color.BLACK;
        if (TextFormatter.INSTANCE.hasText(item.getColor())) {
            try {
                color = Color.parseColor(item.getColor());
            } catch (final Exception e) {
            }
        }

        holder.rewardIconView.setColorFilter(color);
        holder.rewardTextView.setTextColor(color);
        holder.rewardNumberView.setTextColor(color);
        // Set before the bound-id check, so a change in the ended flag still relabels a holder
        // that is already bound.
        holder.rewardTitleView.setText(item.getEnded() ? R.string.contest_info_reward_finished : R.string.contest_info_reward);

        // When the same id is bound again, everything below is skipped. Changes to the title,
        // reward, photo or URL of an unchanged id do not reach the card.
        if (holder.getBoundId() == item.getId()) {
            return; // already bound
        }

        holder.setBoundId(item.getId());

        //Title
        final String title = item.getTitle();
        holder.titleView.setVisibility(TextFormatter.INSTANCE.hasText(title) ? View.VISIBLE : View.GONE);
        holder.titleView.applyHighlight(false, false).setText(title);

        //Reward
        final String reward = item.getReward();
        if (TextFormatter.INSTANCE.hasText(reward)) {
            try {
                // "500 gift cards" splits into three words: the number view shows "500" at 3 ×
                // rewardCharWidth, and the text reads "gift\ncards". "2 points" shows "2" and
                // "points". "Grand prize" fails parseInt and falls back to the full text with the
                // number hidden. A single word such as "Trophy" skips the parse and shows up
                // entirely in the number view.
                String[] split = reward.split("\\s+");
                if (split.length > 1) {
                    // throws for a non-numeric first word, falling back to plain text
                    Integer.parseInt(split[0]);
                }

                holder.rewardNumberView.getLayoutParams().width = (split[0].length() * rewardCharWidth);
                holder.rewardNumberView.setText(split[0]);
                holder.rewardNumberView.setVisibility(View.VISIBLE);
                if (split.length == 3) {
                    holder.rewardTextView.setText((split[1] + "\n" + split[2]).trim());
                } else {
                    holder.rewardTextView.setText(reward.replaceFirst(split[0], "").trim());
                }
            } catch (Exception e) {
                holder.rewardNumberView.setVisibility(View.GONE);
                holder.rewardTextView.setText(reward);
            }
            holder.rewardTitleView.setVisibility(View.VISIBLE);
            holder.rewardLayout.setVisibility(View.VISIBLE);
        } else {
            holder.rewardTitleView.setVisibility(View.GONE);
            holder.rewardLayout.setVisibility(View.GONE);
        }

        //Photo
        final String photoUrl = item.getPhotoUrl();

        // The shimmer layout is handed over with the photo view, so loading can drive the
        // placeholder animation.
        RecyclerAdapterUtils.loadImage(new RecyclerAdapterUtils.ImageLoadRequest(photoUrl, holder.photoView, holder.shimmerLayout));

        final String articleUrl = item.getUrl();
        // The listeners capture this row's URL; the placeholder path clears them again.
        bindClickListeners(holder.cardView, articleUrl);
    }

    @Override
    public ContestTeaserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ContestTeaserViewHolder(getInflater(), parent, getLayoutParams());
    }

    public final void clearClickListeners(View view) {
        view.setOnClickListener(null);
        view.setOnLongClickListener(null);
    }

    public final void bindClickListeners(View view, final String articleUrl) {
        view.setOnClickListener(v -> onTeaserClick(articleUrl, v));
        view.setOnLongClickListener(v -> onTeaserLongClick(articleUrl, v));
    }

    private void onTeaserClick(String url, View view) {
        if (getCallback() != null) {
            // Taps are dropped while no callback is set.
            getCallback().onItemTapped(view, "contests_teaser", getCategoryId(), url);
        }
    }

    private boolean onTeaserLongClick(String url, View view) {
        // The long press counts as handled only when a callback exists and reports true.
        return getCallback() != null && getCallback().onLongPressed(view, "contests_teaser", getCategoryId(), url);
    }
}
