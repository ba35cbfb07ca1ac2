package app.scroller;

/**
 * Fling scroller used by the zoomable image views; subclasses wrap a platform scroller.
 */
public abstract class BaseScroller {

    /**
     * Advances the fling; true while it is still running.
     */
    public abstract boolean computeScrollOffset();

    public abstract void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX,
                               int minY, int maxY, int overX, int overY);

    public abstract void forceFinished(boolean finished);

    public abstract boolean isFinished();

    public abstract int getCurrX();

    public abstract int getCurrY();
}
