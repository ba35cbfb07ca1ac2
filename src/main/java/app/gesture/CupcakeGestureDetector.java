package app.gesture;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Class that deal with all touch events and fires the appropriate callback for
 * his listener.
 */
public class CupcakeGestureDetector {

	/**
	 * Tag used only for the log line written when no velocity tracker could be obtained.
	 */
	private static final String LOG_TAG = "CupcakeGestureDetector";

	/**
	 * Both thresholds come from ViewConfiguration scaled for screen density, so they are in pixels
	 * for this display.
	 */
	public final float touchSlop;
	public final float minFlingVelocity;
	public OnGestureListener listener;
	public boolean dragging;

	public float lastX;
	public float lastY;
	public VelocityTracker velocityTracker;

	public CupcakeGestureDetector(Context context) {
		final ViewConfiguration config = ViewConfiguration.get(context);
		minFlingVelocity = config.getScaledMinimumFlingVelocity();
		touchSlop = config.getScaledTouchSlop();
	}

	public float getActiveX(MotionEvent ev) {
		return ev.getX();
	}

	public float getActiveY(MotionEvent ev) {
		return ev.getY();
	}
	
	/**
	 * Returns true for every event, handled or not.
	 */
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			
			// A fresh tracker is taken for each gesture and recycled on UP or CANCEL.
			velocityTracker = VelocityTracker.obtain();

			if (velocityTracker != null) {
				velocityTracker.addMovement(ev);
			} else {
				Log.i(LOG_TAG, "Velocity tracker is null");
			}
			
			lastX = getActiveX(ev);
			lastY = getActiveY(ev);
			dragging = false;
			break;
		}

		case MotionEvent.ACTION_MOVE: {
			final float x = getActiveX(ev);
			final float y = getActiveY(ev);
			// Until the slop is crossed, lastX/lastY still hold the DOWN point, so small moves add
			// up. With slop 8, a move to (3,4) gives distance 5 and no drag; a move to (6,8) gives
			// 10 and starts the drag with dx=6, dy=8.
			final float dx = x - lastX, dy = y - lastY;

			if (!dragging) {
				// Use Pythagoras to see if drag length is larger than
				// touch slop
				dragging = Math.sqrt((dx * dx) + (dy * dy)) >= touchSlop;
			}

			if (dragging) {
				// listener is not null-checked; it must be set before a drag can start.
				listener.onDrag(dx, dy);
				lastX = x;
				lastY = y;

				// Moves made before the slop is crossed are never added to the tracker.
				if (velocityTracker != null) {
					velocityTracker.addMovement(ev);
				}
			}
			break;
		}

		case MotionEvent.ACTION_CANCEL:
			// Recycle Velocity Tracker
			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
			break;

		case MotionEvent.ACTION_UP: {
			if (dragging) {
				if (velocityTracker != null) {
					
					lastX = getActiveX(ev);
					lastY = getActiveY(ev);
					
					// Add the args to VelocityTracker and work out
					// velocity for event
					velocityTracker.addMovement(ev);
					// 1000 gives pixels per second, the same unit as minFlingVelocity.
					velocityTracker.computeCurrentVelocity(1000); 	// Pixels per second

					final float vX = velocityTracker.getXVelocity();
					final float vY = velocityTracker.getYVelocity();

					// Check we have moved far enough and are moving fast
					// enough to merit a fling
					if (Math.max(Math.abs(vX), Math.abs(vY)) >= minFlingVelocity) {
						// Velocities are passed negated.
						listener.onFling(lastX, lastY, -vX, -vY);
					}
				}
			}

			// Recycle Velocity Tracker
			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
			break;
		}
		}
		return true;
	}

	public void setListener(OnGestureListener gestureListener) {
		this.listener = gestureListener;
	}
}
