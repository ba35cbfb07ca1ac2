package app.api;

import android.webkit.CookieManager;

import c.a.a.n;
import c.a.a.p;
import c.a.a.u;

import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import app.config.ServerConfig;
import app.imageloader.ImageRetryPolicy;
import app.util2.AppInfo;
import app.util2.TextFormatter;

/**
 * Base for the app's API requests: each instance collects its own headers and POST params and
 * builds its Gson through createGson before the subclass constructor body runs.
 */
public abstract class AppRequest<T> extends n<T> {
    public final WeakReference<p.b_2<T>> listenerRef;
    public final WeakReference<p.a> errorListenerRef;
    public final Map<String, String> headers;
    public final Map<String, String> params;
    public String nic;
    public String phpSessionId;
    public p.b_2<T> listener;
    public p.a errorListener;
    public Gson gson;

    public AppRequest(int pMethod, String pUrl) {
        this(pMethod, pUrl, null, null);
    }

    public AppRequest(int pMethod, String pUrl, p.b_2<T> pListener, p.a pErrorListener) {
        super(pMethod, pUrl, null);

        headers = new HashMap<>();
        params = new HashMap<>();
        listener = pListener;
        // Each callback is held both strongly and weakly; the weak reference is tried first, and
        // the strong field is the fallback until clearCallbacks drops it.
        listenerRef = new WeakReference<>(pListener);
        errorListener = pErrorListener;
        errorListenerRef = new WeakReference<>(pErrorListener);

        // createGson runs here, inside the superclass constructor, so a subclass must not depend
        // on its own fields in createGson; they are still unset at this point.
        initGson();
        O(false);
        M(new ImageRetryPolicy());

        setUserAgent("app-citynews-a");
        headers.put("Vary", "X-Cache-Version");
        headers.put("X-Cache-Version", String.valueOf(AppInfo.Companion.getRevisionOrDefault()));

        // Stays null when the cookie lookup throws, and hasText then skips the Cookie header
        // entirely.
        String cookies = null;
        try {
            cookies = CookieManager.getInstance().getCookie("https://" + ServerConfig.getApiBaseUrl() + "void");
        } catch (Exception e) {
        }
        TextFormatter tf = TextFormatter.INSTANCE;
        if (tf.hasText(cookies)) {
            nic = tf.extractNicCookie(cookies);
            phpSessionId = tf.extractPhpSessionId(cookies);
            // Only runs when some cookie text exists; either value may still come back null and
            // would then be written as the text "null".
            setCookieHeader();
        }
    }


    public AppRequest addParam(String pKey, String pValue) {
        params.put(pKey, pValue);
        return this;
    }

    public AppRequest addParams(Map<String, String> pMap) {
        params.putAll(pMap);
        return this;
    }

    public void initGson() {
        gson = createGson();
    }

    public abstract Gson createGson();

    @Override
    public void f(u pError) {
        // The weak reference is checked first; the strong field is used only if it is unset or
        // already cleared by the collector.
        if (errorListenerRef != null && errorListenerRef.get() != null) {
            errorListenerRef.get().j(pError);
        } else if (errorListener != null) {
            errorListener.j(pError);
        }

        // Drops the strong references after one delivery, so a later delivery can reach the
        // listener only through the weak reference.
        clearCallbacks();
    }

    @Override
    public void g(T pArticle) {
        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().i(pArticle);
        } else if (listener != null) {
            listener.i(pArticle);
        }

        clearCallbacks();
    }

    public final void clearCallbacks() {
        listener = null;
        errorListener = null;
    }

    public AppRequest setUserAgent(String pUserAgent) {
        headers.put("User-agent", pUserAgent);
        return this;
    }

    public final void setCookieHeader() {
        headers.put("Cookie", "PHPSESSID=" + phpSessionId +
                "; nic=" + nic + ";");
    }

    @Override
    public Map<String, String> o() {
        return headers;
    }

    @Override
    public Map<String, String> q() {
        return params;
    }

    @Override
    public String toString() {
        String s = super.toString();
        return new StringBuilder().append(s).append(" params: ").append(params.toString()).toString();
    }
}
