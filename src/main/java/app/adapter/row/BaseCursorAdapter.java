/*
 * Feeds a RecyclerView from a database Cursor. While no cursor is present it can show a run of
 * placeholder rows, and it can cap how many rows are shown. Subclasses supply the view holders,
 * the binding and the item comparisons, and onBindViewHolder moves the cursor to the row before
 * calling bindViewHolder. swapCursor diffs the old and new rows with CursorDiffCallback so only
 * changed rows are updated. A DataSetObserver on the current cursor keeps cursorValid in step and
 * forces a full refresh whenever the data changes or is invalidated.
 */
package app.adapter.row;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Build;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.animation.CursorDiffCallback;
import app.util2.ScreenInsets;

public abstract class BaseCursorAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
        implements CursorDiffCallback.CursorItemComparator<VH>
{
    public final Context context;
    public final RecyclerView recyclerView;
    public final DataSetObserver changeObserver;
    public Cursor cursor;
    public int idColumnIndex;
    /**
     * True while the cursor may be read. It is set from the cursor's null-ness here and in
     * swapCursor, and CursorChangeObserver flips it on invalidation or change.
     */
    public boolean cursorValid;
    /**
     * Number of placeholder rows reported while there is no usable cursor; 0 or less means none.
     */
    public int emptyItemCount = -1;
    /**
     * At most this many rows are shown (a preview); 0 or less shows them all.
     */
    public int itemLimit = -1;

    /////////////////////////////////////////////////////////////
    // Constructors
    /////////////////////////////////////////////////////////////

    public BaseCursorAdapter(Context context, RecyclerView recyclerView, Cursor cursor) {
        this.recyclerView = recyclerView;
        this.context = context;
        cursorValid = cursor != null;
        this.cursor = cursor;
        // Caches the "_id" column so getItemId can read each row without a name lookup; -1 stands
        // for no cursor.
        idColumnIndex = cursorValid ? cursor.getColumnIndex("_id") : -1;
        changeObserver = new CursorChangeObserver();
        // The observer stays on whichever cursor is held, and swapCursor moves it from the old
        // cursor to the new one.
        if (this.cursor != null) this.cursor.registerDataSetObserver(changeObserver);
    }

    /////////////////////////////////////////////////////////////
    // Accessors
    /////////////////////////////////////////////////////////////

    public Context getContext() {
        return context;
    }

    public Cursor getCursor() {
        return cursor;
    }

    public final int getEmptyItemCount() {
        return emptyItemCount;
    }

    public BaseCursorAdapter setEmptyItemCount(int emptyItemCount) {
        this.emptyItemCount = emptyItemCount;
        return this;
    }

    public BaseCursorAdapter<VH> withItemLimit(int itemLimit) {
        this.itemLimit = itemLimit;
        return this;
    }

    /////////////////////////////////////////////////////////////
    // RecyclerView.Adapter methods
    /////////////////////////////////////////////////////////////

    @Override
    public int getItemCount() {
        // A usable cursor reports its row count, and otherwise the placeholder count is used. For
        // example, with no cursor and emptyItemCount 8 this gives 8.
        final int count = (cursorValid && cursor != null) ?
                cursor.getCount() :
                (getEmptyItemCount() > 0) ?
                        getEmptyItemCount() : 0;
        // The limit only trims and never pads: 30 rows with itemLimit 5 gives 5, while 3 rows
        // stays 3.
        return itemLimit > 0 ? Math.min(count, itemLimit) : count;
    }

    @Override
    public long getItemId(int position) {
        // Real rows use their "_id" value, placeholder rows use their position, and anything else
        // falls back to 0.
        return (cursorValid && cursor != null && cursor.moveToPosition(position)) ?
                cursor.getLong(idColumnIndex) :
                (getEmptyItemCount() > 0) ?
                        position : 0;
    }

    @Override
    public void onBindViewHolder(VH holder, final int position) {
        // In placeholder mode the subclass is bound with a null cursor and must draw an empty row.
        if (getEmptyItemCount() > 0 && cursor == null) {
            bindViewHolder(holder, cursor, position);
            return;
        }
        if (!cursorValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        // Positions at or past the cursor's row count, such as an extra footer row added by a
        // subclass, skip the move and are bound as they are.
        if (position < cursor.getCount() && !cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        bindViewHolder(holder, cursor, position);
    }

    public abstract void bindViewHolder(VH holder, Cursor cursor, int position);

    /////////////////////////////////////////////////////////////
    // Implementation
    /////////////////////////////////////////////////////////////

    public void changeCursor(Cursor cursor) {
        replaceCursor(cursor, false);
    }

    /**
     * Only a cursor handed back by swapCursor is closed, so passing in the current cursor again
     * leaves it open.
     */
    public void replaceCursor(Cursor cursor, boolean moveFirst) {
        Cursor old = swapCursor(cursor, moveFirst);
        if (old != null) {
            old.close();
        }
    }

    public final Cursor swapCursor(Cursor newCursor, boolean moveFirst) {
        // Returning null here keeps replaceCursor from closing the cursor that is still in use.
        if (newCursor == cursor) {
            return null;
        }
        Cursor oldCursor = cursor;
        if (oldCursor != null && changeObserver != null) {
            oldCursor.unregisterDataSetObserver(changeObserver);
        }
        cursor = newCursor;
        if (newCursor != null) {
            if (changeObserver != null) {
                newCursor.registerDataSetObserver(changeObserver);
            }
            // Unlike the constructor, this throws if the new cursor has no "_id" column.
            idColumnIndex = newCursor.getColumnIndexOrThrow("_id");
            cursorValid = true;

	        final int oldFirstRecordId;
	        final int newFirstRecordId;

	        // Both cursors are rewound so their first-record ids can be read. A closed old cursor
	        // is dropped, so it is neither diffed nor returned.
	        newCursor.moveToFirst();
	        if (oldCursor != null) {
		        if (oldCursor.isClosed()) {
			        oldCursor = null;
		        } else {
			        oldCursor.moveToFirst();
		        }
	        }

	        // The sentinels -1 (empty new cursor) and -2 (missing or empty old cursor) never
	        // match, so these cases count as a changed first record.
	        newFirstRecordId = newCursor.getCount() > 0 ? newCursor.getInt(newCursor.getColumnIndex("_id")) : -1;
	        oldFirstRecordId = oldCursor != null && oldCursor.getCount() > 0 ? oldCursor.getInt(oldCursor.getColumnIndex("_id")) : -2;

	        dispatchCursorChanges(newCursor, oldCursor);

            // The list scrolls back only when the first record differs and the user has scrolled
            // past the first item. The layout manager must be a LinearLayoutManager for this cast
            // to work.
            if (newFirstRecordId != oldFirstRecordId &&
                    recyclerView.getLayoutManager() != null &&
                    ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() > 0) {
                // Posting the call makes the smooth scroll start after the RecyclerView has
                // handled the updates dispatched above.
                recyclerView.post(this::scrollToTop);
            }
        } else {
            idColumnIndex = -1;
            cursorValid = false;
            dispatchCursorChanges(null, oldCursor);
        }
        return oldCursor;
    }

	public final void dispatchCursorChanges(Cursor newCursor, Cursor oldCursor) {
		// A diff needs both cursors and an id column name from the subclass; otherwise every row
		// is rebound.
		if (oldCursor != null && newCursor != null && getIdColumnName() != null) {
			final CursorDiffCallback diffCallback = new CursorDiffCallback(newCursor, oldCursor, this);
			DiffUtil.calculateDiff(diffCallback).dispatchUpdatesTo(this);
			diffCallback.clear();
		} else {
			notifyDataSetChanged();
		}
	}

    public final RecyclerView.ItemAnimator getItemAnimator() {
        // An animator is returned only on API 23 and up and on devices that are not low-memory;
        // otherwise the result is null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !ScreenInsets.isLowMemoryDevice(context)) {
            DefaultItemAnimator itemAnimator = new DefaultItemAnimator() {
                @Override
                public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder) {
                    // Returning true makes a change update the existing holder in place instead of
                    // cross-fading two holders.
                    return true;
                }

                @Override
                public boolean animateChange(RecyclerView.ViewHolder oldHolder,
                                 RecyclerView.ViewHolder newHolder,
                                 int fromLeft, int fromTop, int toLeft, int toTop)
                {
                    // Same holder or unchanged content: animate as a move instead of a change
                    if (newHolder == oldHolder || areItemsTheSame((VH) newHolder, (VH) oldHolder)) {
                        return super.animateMove(newHolder, fromLeft, fromTop, toLeft, toTop);
                    }
                    return super.animateChange(oldHolder, newHolder, fromLeft, fromTop, toLeft, toTop);
                }
            };
            itemAnimator.setAddDuration(150);
            itemAnimator.setRemoveDuration(150);
            itemAnimator.setChangeDuration(350);
            itemAnimator.setMoveDuration(350);
            return itemAnimator;
        }
        return null;
    }

    private void scrollToTop() {
        recyclerView.smoothScrollToPosition(0);
    }

	/////////////////////////////////////////////////////////////
	// Cursor change observer
	/////////////////////////////////////////////////////////////

	public class CursorChangeObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			super.onChanged();
			cursorValid = true;
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			super.onInvalidated();
			// This makes getItemCount fall back to placeholder rows.
			cursorValid = false;
			notifyDataSetChanged();
		}
	}
}
