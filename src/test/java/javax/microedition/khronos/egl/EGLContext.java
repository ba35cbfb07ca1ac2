package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

/**
 * The host's part of EGL. Robolectric loads this framework class from android-all outside its
 * sandbox, so no shadow reaches it, and the native library behind it is not shipped; this copy,
 * ahead of android-all on the test class path, stands for a device without a GPU: every EGL call
 * fails and no config is reported (a query of the texture limit then finds none).
 */
public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] {EGL10.class},
            (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE
                    : method.getReturnType() == int.class ? EGL10.EGL_NOT_INITIALIZED : null);

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
