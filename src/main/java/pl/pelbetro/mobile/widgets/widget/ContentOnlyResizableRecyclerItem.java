/*
 * Base for widget items that hold one piece of content and show it as a vertical column of row
 * views, animated when the content changes. Subclasses supply the item count (-1 while there is no
 * content), the row views and an in-place rebind. A refresh either rebinds or runs a full cycle:
 * collapseContent fades and shrinks the old rows, HideAnimationListener rebuilds them and animates
 * the column height, and ResizeAnimationListener starts the fade-in. ShowAnimationListener then
 * shows or hides the whole widget depending on the count. Each step starts only when the previous
 * animation ends.
 */
package pl.pelbetro.mobile.widgets.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.animation.HeightAnimation;
import app.util2.ConnectivityHelper;

public abstract class ContentOnlyResizableRecyclerItem<T> extends WidgetCategoryRecyclerItem {
    public T content;
    public LinearLayout contentView;

    /**
     * Shows the widget as the fade-in starts. When the fade ends, the widget is hidden again if
     * there are no rows.
     */
    public class ShowAnimationListener implements Animation.AnimationListener {
        public ShowAnimationListener() {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (ContentOnlyResizableRecyclerItem.this.getItemCount() > 0) {
                ContentOnlyResizableRecyclerItem.this.showWidget();
            } else {
                ContentOnlyResizableRecyclerItem.this.hideWidget();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            ContentOnlyResizableRecyclerItem.this.showWidget();
        }
    }

    public class ResizeAnimationListener implements Animation.AnimationListener {
        public ResizeAnimationListener() {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            showContentFor(ContentOnlyResizableRecyclerItem.this);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Carries the row count and height from before the collapse into the rebuild. The height
     * animation starts from the old height, and its duration scales with the change in row count.
     */
    public class HideAnimationListener implements Animation.AnimationListener {
        public final int previousCount;
        public final int previousHeight;

        public HideAnimationListener(int previousCount, int previousHeight) {
            this.previousCount = previousCount;
            this.previousHeight = previousHeight;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Math.max turns the -1 "no content" count into zero rows.
            rebuildContentFor(ContentOnlyResizableRecyclerItem.this, Math.max(0, ContentOnlyResizableRecyclerItem.this.getItemCount()), this.previousCount, this.previousHeight);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    public ContentOnlyResizableRecyclerItem(Context context, ConnectivityHelper.NetworkChangeListener networkChangeListener) {
        super(context, networkChangeListener);
    }

    /**
     * Compares two lists by int value, in order. For example, [1,2] against [2,1] gives false. A
     * null list or element throws.
     */
    public static boolean sameIntegers(ArrayList<Integer> first, ArrayList<Integer> second) {
        if (first.size() != second.size()) {
            return false;
        }
        for (int i = 0; i < second.size(); i++) {
            if (first.get(i).intValue() != second.get(i).intValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rebinds the existing rows to the current content. False means the rows can't be reused, and
     * a full collapse and rebuild follows.
     */
    public abstract boolean bindWidgets();

    public void collapseContent() {
        // Does nothing while the count is -1, so an item with no content never starts the collapse
        // chain.
        if (getItemCount() >= 0) {
            int childCount = this.contentView.getChildCount();
            // Starting height for the later height animation. A GONE column counts as 0.
            int measuredHeight = this.contentView.getVisibility() != View.GONE ? this.contentView.getMeasuredHeight() : 0;
            if (this.contentView.getHeight() == 0) {
                this.contentView.getLayoutParams().height = 1;
            }
            // INVISIBLE keeps the column's space in the layout while the hide runs, unlike GONE.
            this.contentView.setVisibility(View.INVISIBLE);
            this.contentView.requestLayout();
            animateHide(childCount, measuredHeight);
        }
    }

    @Override
    public void loadDeferred(Handler handler, boolean contentChanged) {
        // When cached data can be shown, no refresh runs. Otherwise the refresh is posted through
        // the handler, so the view work runs on that handler's thread.
        if (!tryLoadCached(false)) {
            handler.post(() -> refreshContent(contentChanged));
        } else {
            setRefreshDemanded(false);
        }
    }

    private void refreshContent(boolean contentChanged) {
        // The demand flag is cleared before any view work, whichever branch follows.
        setRefreshDemanded(false);
        if (contentChanged) {
            collapseContent();
            return;
        }
        // A content change forces a full collapse and rebuild; otherwise existing views are rebound
        // in place, and a rebuild happens only when binding fails.
        if (bindWidgets()){
            return;
        }
        collapseContent();
    }

    @Override
    @TargetApi(21)
    public View onCreateView() {
        // The column matches the parent's width and wraps its height. rebuildContentViews later
        // measures new rows against that width.
        contentView = new LinearLayout(getContext());
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setGravity(Gravity.CENTER_HORIZONTAL);
        contentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        addView(contentView);
        return contentView;
    }

    @Override
    public View getContainerView() {
        return getContentView();
    }

    public abstract View createItemView(int position, LayoutInflater inflater, boolean isLastRow);

    @Override
    public int getDisplayCount() {
        // A count of -1 shows as 0, whatever the superclass would report.
        if (getItemCount() < 0) {
            return 0;
        }
        return super.getDisplayCount();
    }

    @Override
    public int getErrorStringRes() {
        return 0;
    }

    public T getContent() {
        return this.content;
    }

    public LinearLayout getContentView() {
        return this.contentView;
    }

    public abstract int getItemCount();

    @Override
    public boolean hasContent() {
        return getItemCount() > 0;
    }

    @Override
    public boolean isEmbedded() {
        return true;
    }

    @Override
    public void onAttached() {
    }

    @Override
    public void onCursorLoaded(Cursor cursor) {
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    public void setContent(T t) {
        this.content = t;
    }

    @Override
    public int getUpdateDelay() {
        // Default update delay. The ad item overrides it with 3600, and the contest teaser with 60
        // or 600.
        return 120;
    }

    /**
     * newCount is the new view count, previousCount the previous count, previousHeight the
     * previous height in pixels; only the last child gets isLastRow true.
     */
    public final void rebuildContentViews(int newCount, int previousCount, int previousHeight) {
        boolean isLastRow;
        // Every rebuild starts from an empty column, so old rows are never reused here.
        this.contentView.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int position = 0; position < newCount; position++) {
            LinearLayout linearLayout = this.contentView;
            if (position == newCount - 1) {
                isLastRow = true;
            } else {
                isLastRow = false;
            }
            linearLayout.addView(createItemView(position, inflater, isLastRow));
        }
        // Measures with the current width as a ceiling and unbounded height, which gives the
        // natural height of the new rows before layout.
        this.contentView.measure(View.MeasureSpec.makeMeasureSpec(this.contentView.getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // With no rows, the target height is 0 whatever the empty column measures.
        int measuredHeight = newCount > 0 ? this.contentView.getMeasuredHeight() : 0;
        HeightAnimation heightAnimation = new HeightAnimation(this.contentView, previousHeight, measuredHeight);
        // 200 ms per row gained or lost, at least one row's worth. For example, 1 to 4 rows takes
        // 600 ms, and 3 rows of a new height take 200 ms. An unchanged height jumps at once.
        if (measuredHeight != previousHeight) {
            heightAnimation.setDuration(((long) Math.max(1, Math.abs(newCount - previousCount))) * 200);
        } else {
            heightAnimation.setDuration(0);
        }
        heightAnimation.setAnimationListener(new ResizeAnimationListener());
        // The column stays transparent while it resizes. animateShow restores the alpha before
        // fading in.
        this.contentView.setAlpha(0.0f);
        this.contentView.startAnimation(heightAnimation);
    }

    public void animateHide(int previousCount, int previousHeight) {
        // With previousCount 0 no duration is set, so the fade ends at once and the rebuild
        // follows without a visible hide. Otherwise the column fades out over 200 ms while each
        // row shrinks to 80% around its centre.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        // fillAfter keeps the column transparent after the fade until the rebuild and fade-in take
        // over.
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setAnimationListener(new HideAnimationListener(previousCount, previousHeight));
        if (previousCount != 0) {
            alphaAnimation.setDuration(200);
            for (int childIndex = 0; childIndex < this.contentView.getChildCount(); childIndex++) {
                ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.8f, 1.0f, 0.8f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation.setDuration(200);
                this.contentView.getChildAt(childIndex).startAnimation(scaleAnimation);
            }
        }
        this.contentView.startAnimation(alphaAnimation);
    }

    /**
     * Static entry points used by the inner listeners to move the chain on to the next step.
     */
    public static void rebuildContentFor(ContentOnlyResizableRecyclerItem item, int newCount, int previousCount, int previousHeight) {
        item.rebuildContentViews(newCount, previousCount, previousHeight);
    }

    public static void showContentFor(ContentOnlyResizableRecyclerItem item) {
        item.animateShow();
    }

    public final void animateShow() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setAnimationListener(new ShowAnimationListener());
        // The reverse of animateHide: rows grow from 80% while the column fades in over 200 ms,
        // but only when there are rows. With none, the fade ends at once and ShowAnimationListener
        // hides the widget.
        if (getItemCount() > 0) {
            alphaAnimation.setDuration(200);
            for (int i = 0; i < this.contentView.getChildCount(); i++) {
                ScaleAnimation scaleAnimation = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation.setDuration(200);
                this.contentView.getChildAt(i).startAnimation(scaleAnimation);
            }
        }
        // Alpha goes back to 1 because the rebuild set it to 0. The alpha animation then drives
        // the visible fade.
        this.contentView.setAlpha(1.0f);
        this.contentView.startAnimation(alphaAnimation);
    }
}
