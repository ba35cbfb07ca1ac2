/*
 * Declares one method that supplies a list of TextView objects to read.
 */
package app.assist;

import android.widget.TextView;

import java.util.ArrayList;

public interface ReadableTextViewsProvider
{
    ArrayList<TextView> getReadableTextViews();
}
