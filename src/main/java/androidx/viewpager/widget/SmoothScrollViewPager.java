package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * ViewPager that animates a page change only to a neighbouring page; a jump over several pages
 * (a tap on a distant tab) switches at once, so the pages in between are not built on the way.
 */
public class SmoothScrollViewPager extends ViewPager {

    public SmoothScrollViewPager(Context context) {
        super(context);
    }

    public SmoothScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCurrentItem(int item) {
        setCurrentItem(item, Math.abs(item - getCurrentItem()) <= 1);
    }
}
