/*
 * Adapter base that lists at most four rows until expand() is called, and then every row the
 * subclass reports through getTotalCount(). expand() sends the row notifications. If
 * setScrollTarget was called first with a scroll view and an anchor, it also smooth-scrolls the
 * NestedScrollView so the anchor reaches the top after 200 ms.
 */
package app.adapter.row;

import android.content.Context;
import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import pl.pelbetro.mobile.R;

public abstract class NestedScrollAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public View anchorView;
    public NestedScrollView scrollView;

    public boolean expanded = false;
    public final int minHeight;

    public NestedScrollAdapter(Context c){
        this.minHeight = c.getResources().getDimensionPixelSize(R.dimen.article_item_related_min_height);
    }

    private void scrollToOffset(int offset){
        scrollView.smoothScrollTo(0, offset);
    }
    public void setScrollTarget(NestedScrollView scrollView, View anchorView){
        this.scrollView = scrollView;
        this.anchorView = anchorView;
    }

    /**
     * Expand list to all items
     */
    public void expand(){
        boolean anim = canExpand();
        // Taken before expanded is set, so it counts the hidden rows: with 10 in total, 10 - 4 = 6
        // rows are inserted starting at position 4.
        int diff = getTotalCount() - getItemCount();

        expanded = true;
        if(anim){
            notifyItemChanged(3);
        }
        //dodaj pozostałe
        notifyItemRangeInserted(4, diff);

        if(scrollView != null && anchorView != null){
            // Distance of the anchor below the visible top; an anchor at or above the top gives 0
            // or less, and then no scroll happens.
            final int anchorOffset = anchorView.getTop() - scrollView.getScrollY();

            if(anchorOffset > 0) {
                //delay scroll
                scrollView.postDelayed(() -> NestedScrollAdapter.this.scrollToOffset(scrollView.getScrollY() + anchorOffset), 200);
            }
        }
    }

    public final int getMinHeight(){
        return this.minHeight;
    }

    /**
     * More items can be added
     */
    public boolean canExpand(){
        return !expanded && getTotalCount() > NestedScrollAdapter.getCollapsedCount();
    }

    /**
     * List size before calling {@link #expand()}
     */
    public static int getCollapsedCount(){
        return 4;
    }

    /**
     * Expect this total number of items
     */
    public abstract int getTotalCount();

    /**
     * Current list item count
     */
    @Override
    public final int getItemCount(){
        return expanded ? getTotalCount() : Math.min(getTotalCount(), NestedScrollAdapter.getCollapsedCount());
    }

}
