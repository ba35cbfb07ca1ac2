package pl.pelbetro.mobile.widgets.web;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * WebView that forwards scroll changes and edge overscroll attempts to registered ScrollListeners.
 */
public class ObservableWebView extends LollipopFixedWebView {
    public ArrayList<ScrollListener> listeners = new ArrayList<>();

    public ObservableWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ObservableWebView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    public ObservableWebView(Context context) {
        super(context);
    }

    /**
     * Duplicates are ignored, so a listener registered twice is still notified once per event.
     */
    public void addScrollListener(ScrollListener scrollListener) {
        if (!this.listeners.contains(scrollListener)) {
            this.listeners.add(scrollListener);
        }
    }

    @Override
    public void onScrollChanged(int i2, int i3, int i4, int i5) {
        super.onScrollChanged(i2, i3, i4, i5);
        // Iterating over a copy lets a listener add listeners during the callback without a
        // ConcurrentModificationException.
        Iterator it = new ArrayList(this.listeners).iterator();
        while (it.hasNext()) {
            ((ScrollListener) it.next()).onScroll(i3, i5);
        }
    }

    @Override
    public boolean overScrollBy(int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8, boolean z) {
        // TRUE when pulled past the top, FALSE when pushed past the bottom, null otherwise
        Boolean top;
        // Reached the top edge with an upward delta: scroll position is 0 and the delta is
        // negative.
        if (i4 == 0 && i2 < 0) {
            top = Boolean.TRUE;
        } else if (!(i6 != 0 && i4 != i6 || i2 <= 0)) {
            top = Boolean.FALSE;
        } else {
            top = null;
        }
        if (top != null) {
            Iterator it = new ArrayList(this.listeners).iterator();
            while (it.hasNext()) {
                ((ScrollListener) it.next()).onOverscroll(i4, top);
            }
        }
        // Listeners only observe; the platform overscroll handling always runs.
        return super.overScrollBy(i, i2, i3, i4, i5, i6, i7, i8, z);
    }

    public interface ScrollListener {
        void onOverscroll(int i2, boolean z);

        void onScroll(int i2, int i3);
    }
}
