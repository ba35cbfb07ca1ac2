/*
 * Base for cursor-backed RecyclerView adapters whose holders extend BaseViewHolder; it records
 * every holder it binds so they can be acted on together, as stopAllShimmers does. The constructor
 * fixes the inflater, the callback and the margin layout params that subclasses supply through
 * createLayoutParams.
 */
package app.adapter.row;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.assist.ViewEventListener;
import app.ui.holder.BaseViewHolder;

import java.util.HashSet;

public abstract class BoundCursorAdapter<VH extends BaseViewHolder> extends BaseCursorAdapter<VH> {

    public final LayoutInflater inflater;

    public HashSet<BaseViewHolder> boundHolders = new HashSet<>();

    public ViewGroup.MarginLayoutParams layoutParams;

    public int categoryId;

    public ViewEventListener callback;

    public BoundCursorAdapter(Context context, RecyclerView recyclerView, Cursor cursor, ViewEventListener callback){
        super(context,recyclerView,cursor);
        setCallback(callback);
        inflater = LayoutInflater.from(context);
        // createLayoutParams runs inside this constructor, so an override sees its own subclass
        // fields still at their defaults and cannot rely on them.
        layoutParams = createLayoutParams(context);
    }

    @Override
    public final void onBindViewHolder(VH holder, int position) {
        super.onBindViewHolder(holder,position);
        boundHolders.add(holder);
    }

    public abstract ViewGroup.MarginLayoutParams createLayoutParams(Context context);

    public void clearBoundHolders() {
        boundHolders.clear();
    }

    /**
     * Reaches every holder bound since the set was last cleared, including recycled ones that are
     * now off screen.
     */
    public void stopAllShimmers() {
        for (BaseViewHolder holder : boundHolders) {
            holder.stopShimmer();
        }
    }

    public HashSet<BaseViewHolder> getBoundHolders() {
        return boundHolders;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public ViewGroup.MarginLayoutParams getLayoutParams() {
        return layoutParams;
    }

    public ViewEventListener getCallback() {
        return callback;
    }

    public void setCallback(ViewEventListener callback) {
        this.callback = callback;
    }
}
