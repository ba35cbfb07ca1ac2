package app.animation;

import android.database.Cursor;

import b.x.d.f_2;

public class CursorDiffCallback extends f_2.b_2 {
    public Cursor oldCursor;
    public Cursor newCursor;

    public CursorItemComparator comparator;
    public int oldColumnIndex = -1;
    public int newColumnIndex;

    public CursorDiffCallback(Cursor oldCursor, Cursor newCursor, CursorItemComparator itemComparator) {
        this.oldCursor = oldCursor;
        this.newCursor = newCursor;
        this.comparator = itemComparator;

        try {
            newColumnIndex = newCursor.getColumnIndex(itemComparator.getKeyColumn());
            oldColumnIndex = oldCursor.getColumnIndex(itemComparator.getKeyColumn());
        } catch (Exception e){
            newColumnIndex = -1;
        }
    }

    @Override
    public int d() {
        return oldCursor == null ? 0 : oldCursor.getCount();
    }

    @Override
    public int e() {
        return newCursor == null ? 0 : newCursor.getCount();
    }

    @Override
    public boolean a(int oldItemPosition, int newItemPosition) {
        if(e() > oldItemPosition && d() > newItemPosition) {
            newCursor.moveToPosition(oldItemPosition);
            oldCursor.moveToPosition(newItemPosition);

            return comparator.matchItems(oldCursor, newCursor);
        }

        return false;
    }

    @Override
    public boolean b(int oldItemPosition, int newItemPosition) {
        if(oldColumnIndex < 0 || newColumnIndex < 0 || oldItemPosition >= e() || newItemPosition >= d())
            return false;

        newCursor.moveToPosition(oldItemPosition);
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
        boolean matchItems(Cursor newItemCursor, Cursor oldItemCursor);
        boolean matchContents(VH newItemCursor, VH oldItemCursor);
        String getKeyColumn();
    }
}
