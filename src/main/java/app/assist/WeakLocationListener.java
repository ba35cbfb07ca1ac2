/*
 * Holds an android.location.LocationListener weakly and passes each of its four callbacks on with
 * their arguments unchanged: location changes, provider enabled, provider disabled and status
 * changes. Once the wrapped listener has been collected, every callback returns without doing
 * anything, so later events are ignored.
 */
package app.assist;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/*
    WeakReference of implemented interfaces is required to avoid memory leaks
*/
public class WeakLocationListener implements LocationListener {
    public final WeakReference<LocationListener> listenerRef;

    public WeakLocationListener(LocationListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (listenerRef.get() == null) return;
        listenerRef.get().onLocationChanged(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (listenerRef.get() == null) return;
        listenerRef.get().onProviderDisabled(provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (listenerRef.get() == null) return;
        listenerRef.get().onProviderEnabled(provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if (listenerRef.get() == null) return;
        listenerRef.get().onStatusChanged(provider, status, extras);
    }
}
