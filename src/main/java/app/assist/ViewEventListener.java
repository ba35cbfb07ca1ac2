package app.assist;

import android.view.View;

/*
    View general event listener
 */
public interface ViewEventListener
{
    /**
     * Receives taps, swipes, touches, long presses and dismissal from views.
     */
    void    onItemTapped(View vDown, String urlAction, int posY, String hint);
    void    onChildAction(View vDown, int groupPosition, int childPosition, int type, String textHint);

    void    onSwipe(View view, int posX, int posY);
    /**
     * The boolean result presumably tells the caller whether the touch was consumed.
     */
    boolean onTouchAction(View view, String fingersTip, int posX, int posY, int type);

    /**
     * The boolean result presumably tells the caller whether the long press was consumed.
     */
    boolean onLongPressed(View vDown, String fingersTip, int posX, String hint);
    void    onSelectionChanged(View vDown, String fingerTip, int posX, String hint);

    void    onDismissed();

}
