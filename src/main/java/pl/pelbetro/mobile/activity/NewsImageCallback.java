package pl.pelbetro.mobile.activity;

import c.a.a.u;
import c.a.a.x.i_2;

/**
 * Callback for news thumbnail prefetch; it does nothing, since only caching matters.
 */
public class NewsImageCallback
implements i_2.g_2 {
    public final SplashscreenActivity activity;

    public NewsImageCallback(SplashscreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void g(i_2.f_2 response, boolean isImmediate) {
    }

    @Override
    public void j(u error) {
    }
}
