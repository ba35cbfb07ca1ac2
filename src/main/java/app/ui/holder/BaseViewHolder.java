/*
 * Base holder that carries an int bound id, -1 when none, and requires each subclass to say how to
 * stop its shimmer.
 */
package app.ui.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public int position = -1;

    public int getBoundId() {
        return position;
    }

    public void resetPosition() {
        position = -1;
    }

    public void setBoundId(int position) {
        this.position = position;
    }

    public abstract void stopShimmer();

    public BaseViewHolder(View itemView) {
        super(itemView);
    }
}
