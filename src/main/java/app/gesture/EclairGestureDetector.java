/*
 * Tracks which pointer of a multi-touch gesture is being followed, then hands every event to the
 * single-pointer logic of CupcakeGestureDetector. onTouchEvent updates activePointerId from the
 * masked action and recomputes activePointerIndex before delegating. The overridden
 * getActiveX/getActiveY then read that pointer's coordinates, so drags and flings follow the
 * active finger.
 */
package app.gesture;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.MotionEvent;

import lib.widget.image.zoom.MotionUtil;

/**
 *  Class that deal with ACTION_MASK and ACTION_POINTER_* events and pass it to
 *  {@link CupcakeGestureDetector CupcakeGestureDetector}
 */
@TargetApi(5)
public class EclairGestureDetector extends CupcakeGestureDetector {

	private static final int INVALID_POINTER_ID = -1;

	/**
	 * -1 means no pointer is active. It is set back to -1 on up or cancel.
	 */
	public int activePointerId = INVALID_POINTER_ID;
	public int activePointerIndex = 0;

	public EclairGestureDetector(Context context) {
		super(context);
	}

	@Override
	public float getActiveX(MotionEvent ev) {
		// If activePointerIndex is -1 or out of range for this event, getX(int) throws, and the
		// event's first pointer is used instead.
		try {
			return ev.getX(activePointerIndex);
		} catch (Exception e) {
			return ev.getX();
		}
	}

	@Override
	public float getActiveY(MotionEvent ev) {
		try {
			return ev.getY(activePointerIndex);
		} catch (Exception e) {
			return ev.getY();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			activePointerId = ev.getPointerId(0);
			break;
		}

		case MotionEvent.ACTION_POINTER_UP: {
			final int pointerIndex = MotionUtil.getActionIndex(ev.getAction());
			final int pointerId = ev.getPointerId(pointerIndex);
			if (pointerId == activePointerId) {
				// This was our active pointer going up. Choose a new
				// active pointer and adjust accordingly.
				final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
				activePointerId = ev.getPointerId(newPointerIndex);
				lastX = ev.getX(newPointerIndex);
				lastY = ev.getY(newPointerIndex);
			}
			break;
		}
		
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			activePointerId = INVALID_POINTER_ID;
			break;
		}

		// The index must be looked up again for each event because pointer indices shift as
		// fingers go down and up. With no active pointer, pointer id 0 is looked up.
		activePointerIndex = ev.findPointerIndex(activePointerId != INVALID_POINTER_ID ? activePointerId : 0);
		return super.onTouchEvent(ev);
	}
}
