/*
 * Turns GnssStatus start and stop events into the GpsStatus.Listener events GPS_EVENT_STARTED and
 * GPS_EVENT_STOPPED. Events are passed on only while the wrapped listener has not been collected;
 * after that they are dropped without any notice.
 */
package app.assist;

import android.location.GnssStatus;
import android.location.GpsStatus;

import java.lang.ref.WeakReference;

/*
    WeakReference of implemented interfaces is required to avoid memory leaks
*/
public class WeakGnssStatusCallback extends GnssStatus.Callback {

    public final WeakReference<GpsStatus.Listener> listenerRef;

    public WeakGnssStatusCallback(GpsStatus.Listener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void onStarted() {
        super.onStarted();
        if (listenerRef.get() == null) return;
        listenerRef.get().onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
    }

    @Override
    public void onStopped() {
        super.onStopped();
        if (listenerRef.get() == null) return;
        listenerRef.get().onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
    }
}
