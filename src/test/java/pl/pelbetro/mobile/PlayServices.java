package pl.pelbetro.mobile;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's Google Play services, which Robolectric doesn't have: reports them present, so the
 * push screens run as on a phone with Play services (token and topic calls still go to the real
 * firebase-messaging, which can't reach Google's servers here).
 */
@Implements(className = "com.google.android.gms.common.GoogleApiAvailability", isInAndroidSdk = false)
public class PlayServices {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
