/*
 * Passes every GPS status event code unchanged to a listener held by weak reference, and drops the
 * event once that listener is gone.
 */
package app.assist;

import android.location.GpsStatus;

import java.lang.ref.WeakReference;

/*
    WeakReference of implemented interfaces is required to avoid memory leaks
*/
public class WeakGpsStatusListener implements GpsStatus.Listener {
    public final WeakReference<GpsStatus.Listener> listenerRef;

    public WeakGpsStatusListener(GpsStatus.Listener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void onGpsStatusChanged(int event) {
        if (listenerRef.get() == null) return;
        listenerRef.get().onGpsStatusChanged(event);
    }
}
