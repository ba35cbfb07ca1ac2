package app.gesture;

/**
 * Callback what must be specified by all who want get callbacks from
 * {@link CupcakeGestureDetector CupcakeGestureDetector}
 */
public interface OnGestureListener {

	public void onDrag(float dx, float dy);

	/**
	 * The detector passes its tracker's velocity negated, in pixels per second.
	 */
	public void onFling(float startX, float startY, float velocityX, float velocityY);

	/**
	 * CupcakeGestureDetector never calls this.
	 */
	public void onScale(float scaleFactor, float focusX, float focusY);
}
