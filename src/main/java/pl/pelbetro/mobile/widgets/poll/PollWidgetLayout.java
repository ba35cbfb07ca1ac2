/*
 * Same poll view and behaviour, inflated from the widget poll layout through the getLayoutId
 * override.
 */
package pl.pelbetro.mobile.widgets.poll;

import android.content.Context;

import pl.pelbetro.mobile.R;

public class PollWidgetLayout extends PollLayout{

    public PollWidgetLayout(final Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.widget_poll_layout;
    }

}
