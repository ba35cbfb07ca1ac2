/*
 * Bridges a Play services LocationCallback to a location listener and a GPS status listener, both
 * held weakly. Location fixes go to the location listener. Changes in availability reach the
 * status listener as GPS started or stopped events.
 */
package app.assist;

import android.location.GpsStatus;
import android.location.Location;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationResult;

import java.lang.ref.WeakReference;

/*
    WeakReference of implemented interfaces is required to avoid memory leaks
 */
public class WeakLocationCallback extends LocationCallback
{

    public final WeakReference<LocationListener> listenerRef;
    public final WeakReference<GpsStatus.Listener> gpsListenerRef;

    public WeakLocationCallback(LocationListener listener, GpsStatus.Listener statusListener)
    {
        listenerRef = new WeakReference<>(listener);
        gpsListenerRef = new WeakReference<>(statusListener);
    }

    @Override
    public void onLocationAvailability(LocationAvailability availability) {
        // Availability is passed on only while both listeners are alive, even though only the
        // status listener is called.
        if (listenerRef.get() == null || gpsListenerRef.get() == null) return;
        gpsListenerRef.get().onGpsStatusChanged(availability.isLocationAvailable()
                ? GpsStatus.GPS_EVENT_STARTED
                : GpsStatus.GPS_EVENT_STOPPED);
    }

    @Override
    public void onLocationResult(LocationResult location)
    {
        if (listenerRef.get() == null) return;
        // Only the most recent location in the result is passed on.
        Location result = location.getLastLocation();
        listenerRef.get().onLocationChanged(result);
    }
}
