/*
 * Declares callbacks through which views report taps, child actions, swipes, touches, long
 * presses, selection changes and dismissal; onTouchAction and onLongPressed also return a boolean.
 */
package app.assist;

import android.view.View;

/*
    View general event listener
 */
public interface ViewEventListener
{
    void    onItemTapped(View view, String widgetType, int categoryId, String url);
    void    onChildAction(View view, int newsId, int categoryId, int position, String url);

    void    onSwipe(View view, int categoryId, int position);
    boolean onTouchAction(View view, String title, int articleId, int categoryId, int position);

    boolean onLongPressed(View view, String widgetType, int categoryId, String url);
    void    onSelectionChanged(View view, String widgetType, int categoryId, String type);

    void    onDismissed();

}
