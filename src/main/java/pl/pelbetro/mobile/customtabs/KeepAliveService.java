package pl.pelbetro.mobile.customtabs;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Service that hands out an empty binder to whoever binds to it.
 */
public class KeepAliveService extends Service {

    /**
     * One shared binder for every client; it carries no methods, so binding only holds a
     * connection open.
     */
    public static final Binder BINDER = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return BINDER;
    }
}
