package app.adapter.row;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.holder.MoviePremiereViewHolder;
import app.animation.FabAnimations;
import app.assist.ViewEventListener;
import app.util2.ScreenInsets;
import app.util2.TextFormatter;

import pl.pelbetro.mobile.adapter.recycler.RecyclerAdapterUtils;
import pl.pelbetro.mobile.model.db.dao.widget.MoviePremiereDAO;
import pl.pelbetro.mobile.model.pojo.widget.MoviePremierePOJO;

/**
 * Adapter for movie premiere cards. With no cursor it shows shimmering placeholder cards.
 */
public class MoviePremiereAdapter extends BoundCursorAdapter<MoviePremiereViewHolder>
{
	public MoviePremiereAdapter(Context context, Cursor cursor, RecyclerView recyclerView, ViewEventListener eventListener) {
		super(context, recyclerView, cursor, eventListener);
	}

	/**
	 * Bind view holder to position and load image.
	 *
	 * @param holder   view holder
	 * @param cursor   data cursor
	 * @param position item position
	 */
	@Override
	public void bindViewHolder(MoviePremiereViewHolder holder, Cursor cursor, int position) {
		// Placeholder: listeners are removed so a placeholder card cannot be tapped, and the
		// holder's bound id is reset so the next real bind is not skipped.
		MoviePremierePOJO premiere = cursor == null ? null : MoviePremiereDAO.parseCursorToPOJO(cursor);
		if (premiere == null) {
			clearClickListeners(holder.cardView);
            FabAnimations.updateShimmer(holder.shimmerLayout, true, false);
			holder.resetPosition();
			return;
		}
        // Skips work when this holder already shows the same premiere id. The image load and
        // listener setup then run once per id per holder.
        if (holder.getBoundId() == premiere.getId()) return;
        // Update view holder cached fields
		holder.setBoundId(premiere.getId());

        String title = premiere.getTitle();

        // Show text
		holder.titleView.setVisibility(!TextFormatter.INSTANCE.hasText(title) ? View.GONE : View.VISIBLE);
		holder.titleView.setText(title);

		// Load image
		RecyclerAdapterUtils.ImageLoadRequest request = new RecyclerAdapterUtils.ImageLoadRequest(premiere.getPhotoUrl(), holder.photoView, holder.shimmerLayout);
		RecyclerAdapterUtils.loadImage(request);

		// Set click listeners on view and cover overlay
		setClickListeners(holder.cardView, premiere.getUrl());
	}

	/**
	 * Enables clicking on view item
	 *
	 * @param view object to set listeners on
	 * @param url  url of premiere
	 */
	public final void setClickListeners(final View view, final String url) {
		view.setOnClickListener(v -> onPremiereClick(url, v));
		view.setOnLongClickListener(v -> onPremiereLongClick(url, v));
	}

	/**
	 * Disables clicking on view item
	 *
	 * @param view object to disable listeners from
	 */
	public final void clearClickListeners(final View view) {
		view.setOnClickListener(null);
		view.setOnLongClickListener(null);
	}

	/**
	 * Open premiere.
	 *
	 * @param resId url of premiere
	 */
	private void onPremiereClick(String resId, View view) {
		// Tap and long press report the item under the "movie_premieres" key with the premiere
		// url. They do nothing when no callback is set.
		if (getCallback() != null) getCallback().onItemTapped(view, "movie_premieres", getCategoryId(), resId);
	}

	private boolean onPremiereLongClick(String resId, View view) {
		return getCallback() != null && getCallback().onLongPressed(view, "movie_premieres", getCategoryId(), resId);
	}

    /**
     * Check if contents of 2 items are identical.
     *
     * @param oldItem cursor pointing to item to check
     * @param newItem cursor pointing to item to check
     * @return true if items are identical, false otherwise
     */
    @Override
    public boolean areContentsTheSame(Cursor oldItem, Cursor newItem) {
        MoviePremierePOJO oldPremiere = MoviePremiereDAO.parseCursorToPOJO(newItem);
        MoviePremierePOJO newPremiere = MoviePremiereDAO.parseCursorToPOJO(oldItem);
        return oldPremiere != null &&
                newPremiere != null &&
                oldPremiere.getTitle().equals(newPremiere.getTitle()) &&
                oldPremiere.getPremiereDate().equals(newPremiere.getPremiereDate()) &&
                oldPremiere.getUrl().equals(newPremiere.getUrl()) &&
                oldPremiere.getPhotoUrl().equals(newPremiere.getPhotoUrl());
    }

	/**
	 * @param oldHolder view holder to compare;
	 * @param newHolder view holder to compare with;
	 * @return true if views are identical;
	 */
	@Override
	public boolean areItemsTheSame(MoviePremiereViewHolder oldHolder, MoviePremiereViewHolder newHolder) {
		// Used by the item animator to decide whether a change can be animated as a move:
		// identical title views mean the same card.
		return TextFormatter.INSTANCE.isSameTextView(oldHolder.titleView, newHolder.titleView);
	}

	/**
	 * Get key column name for select statement.
	 */
	@Override
	public String getIdColumnName() {
		return "_id";
	}

	@Override
	public MoviePremiereViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new MoviePremiereViewHolder(getInflater(), parent, getLayoutParams());
	}

    @Override
    public ViewGroup.MarginLayoutParams createLayoutParams(Context context) {
        float maxHeightRatio;
        // The check with true comes first, so it wins when both tablet checks match.
        if (ScreenInsets.isTablet(context, true)) {
            maxHeightRatio = 3.5f;
        } else if (ScreenInsets.isTablet(context, false)) {
            maxHeightRatio = 3f;
        } else {
            maxHeightRatio = 2.3f;
        }
        // Card size follows a fixed 1.3333334 ratio; the height limit depends on the device class
        // chosen above.
        return RecyclerAdapterUtils.createSizedLayoutParams(context, 1.3333334f, maxHeightRatio, false);
    }
}
