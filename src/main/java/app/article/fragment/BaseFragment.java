package app.article.fragment;

import android.view.MotionEvent;

import androidx.fragment.app.Fragment;

import app.analytics.tracking.EventTracker;

import pl.pelbetro.mobile.activity.PelbetroActivity;

/**
 * Base of the screens shown as tabs of the main screen (and of the activities hosting one of
 * them). The host forwards toolbar touches, scroll-to-top and back presses through the hooks
 * below; each returns true when the fragment consumed the action.
 */
public class BaseFragment extends Fragment {

    /**
     * A touch the host received; location is the toolbar's top left corner on screen, and the
     * fragment's view lies right below the toolbar. Nothing is consumed here.
     */
    public boolean onToolbarTouchEvent(MotionEvent event, int[] location) {
        return false;
    }

    public boolean scrollToTop() {
        return false;
    }

    public boolean onBackPressed() {
        return false;
    }

    /**
     * Null while the fragment is not attached to a PelbetroActivity.
     */
    public PelbetroActivity getBaseActivity() {
        return getActivity() instanceof PelbetroActivity ? (PelbetroActivity) getActivity() : null;
    }

    /**
     * The application is the tracker; requireActivity throws while the fragment is detached.
     */
    public EventTracker getTracker() {
        return (EventTracker) requireActivity().getApplication();
    }
}
