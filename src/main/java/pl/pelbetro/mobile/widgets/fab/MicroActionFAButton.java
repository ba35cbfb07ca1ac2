/*
 * Makes a FAButton that ignores expand and collapse requests while locked. Each constructor sets
 * locked to true after the FAButton constructor finishes, so setLocked(false) must be called
 * before animateTo changes anything.
 */
package pl.pelbetro.mobile.widgets.fab;

import android.animation.AnimatorSet;
import android.content.Context;
import android.util.AttributeSet;

public class MicroActionFAButton extends FAButton {

    public boolean getLocked() {
        return locked;
    }

    public boolean locked;

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public MicroActionFAButton(Context context) {
        super(context);
        locked = true;
    }

    public MicroActionFAButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        locked = true;
    }

    public MicroActionFAButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        locked = true;
    }

    @Override
    public AnimatorSet animateTo(boolean expanded) {
        // While locked, the current animator is returned untouched and the expanded flag keeps its
        // value.
        if(getLocked()){
            return this.getFABAnimator();
        }
        return super.animateTo(expanded);
    }
}
