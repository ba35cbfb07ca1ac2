package pl.pelbetro.mobile.activity;

import c.a.a.u;
import c.a.a.x.i_2;

/**
 * Image loader callback whose result and error handlers are empty.
 */
public class ToolbarDecorCallback
implements i_2.g_2 {
    public final ConfigSaveTask task;

    public ToolbarDecorCallback(ConfigSaveTask task) {
        this.task = task;
    }

    @Override
    public void g(i_2.f_2 response, boolean isImmediate) {
    }

    @Override
    public void j(u error) {
    }
}
