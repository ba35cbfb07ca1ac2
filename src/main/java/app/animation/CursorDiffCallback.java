/*
 * Answers DiffUtil's size and per-position questions by reading rows from two Cursors. Item
 * identity compares an integer id column whose name the comparator supplies, and content equality
 * is handed to the comparator once both cursors have been moved to the rows being compared. The
 * cursors are repositioned in place during a diff, so nothing else should read them while it runs.
 * clear() drops every reference once the diff is done.
 */
package app.animation;

import android.database.Cursor;

import androidx.recyclerview.widget.DiffUtil;

public class CursorDiffCallback extends DiffUtil.Callback {
    public Cursor oldCursor;
    public Cursor newCursor;

    public CursorItemComparator comparator;
    /**
     * Starts at -1 so that if the new-cursor lookup throws, the old index also stays unresolved.
     */
    public int oldColumnIndex = -1;
    public int newColumnIndex;

    public CursorDiffCallback(Cursor oldCursor, Cursor newCursor, CursorItemComparator itemComparator) {
        this.oldCursor = oldCursor;
        this.newCursor = newCursor;
        this.comparator = itemComparator;

        // Column indexes are resolved once here. A missing column (-1 from getColumnIndex) or a
        // thrown lookup leaves an index negative, and areItemsTheSame then reports no match for
        // every pair.
        try {
            newColumnIndex = newCursor.getColumnIndex(itemComparator.getIdColumnName());
            oldColumnIndex = oldCursor.getColumnIndex(itemComparator.getIdColumnName());
        } catch (Exception e){
            newColumnIndex = -1;
        }
    }

    @Override
    public int getNewListSize() {
        return oldCursor == null ? 0 : oldCursor.getCount();
    }

    @Override
    public int getOldListSize() {
        return newCursor == null ? 0 : newCursor.getCount();
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // Positions past either reported size return false without touching the cursors.
        if(getOldListSize() > oldItemPosition && getNewListSize() > newItemPosition) {
            newCursor.moveToPosition(oldItemPosition);
            oldCursor.moveToPosition(newItemPosition);

            return comparator.areContentsTheSame(oldCursor, newCursor);
        }

        return false;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // After clear() both sizes read 0, so this check returns false before any null cursor is
        // used.
        if(oldColumnIndex < 0 || newColumnIndex < 0 || oldItemPosition >= getOldListSize() || newItemPosition >= getNewListSize())
            return false;

        newCursor.moveToPosition(oldItemPosition);
        // Reads the key right after the move, before the other cursor is repositioned.
        int newItemKey = newCursor.getInt(newColumnIndex);
        oldCursor.moveToPosition(newItemPosition);

        return newItemKey == oldCursor.getInt(oldColumnIndex);
    }

    public void clear(){
        oldCursor = null;
        newCursor = null;
        comparator = null;
    }

    public interface CursorItemComparator<VH> {
        boolean areContentsTheSame(Cursor newItemCursor, Cursor oldItemCursor);
        boolean areItemsTheSame(VH newItemCursor, VH oldItemCursor);
        String getIdColumnName();
    }
}
