/*
 * Base class for the app's Volley requests: the constructor turns off caching, installs an
 * ImageRetryPolicy, and fills a shared header map with a user agent, a cache-version pair and,
 * when the WebView cookie store has cookies for the API host, a Cookie header built from two
 * extracted values. Subclasses supply createGson and parseNetworkResponse. Results and errors go
 * to the listeners through deliverResponse or deliverError, which then drop the strong listener
 * fields. The header and parameter maps are returned live, so entries added after construction are
 * still sent.
 */
package app.api;

import android.webkit.CookieManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import app.config.ServerConfig;
import app.imageloader.ImageRetryPolicy;
import app.util2.AppInfo;
import app.util2.TextFormatter;

public abstract class AppRequest<T> extends Request<T> {
    /**
     * Listeners are held both weakly and strongly; delivery tries the weak reference first and
     * falls back to the strong field.
     */
    public final WeakReference<Response.Listener<T>> listenerRef;
    public final WeakReference<Response.ErrorListener> errorListenerRef;
    public final Map<String, String> headers;
    public final Map<String, String> params;
    public String nic;
    public String phpSessionId;
    public Response.Listener<T> listener;
    public Response.ErrorListener errorListener;
    public Gson gson;

    public AppRequest(int pMethod, String pUrl) {
        this(pMethod, pUrl, null, null);
    }

    public AppRequest(int pMethod, String pUrl, Response.Listener<T> pListener, Response.ErrorListener pErrorListener) {
        super(pMethod, pUrl, null);

        headers = new HashMap<>();
        params = new HashMap<>();
        listener = pListener;
        listenerRef = new WeakReference<>(pListener);
        errorListener = pErrorListener;
        errorListenerRef = new WeakReference<>(pErrorListener);

        // This runs inside the superclass constructor, before any subclass field initialisers, so
        // a subclass's createGson must not rely on its own fields.
        initGson();
        setShouldCache(false);
        setRetryPolicy(new ImageRetryPolicy());

        setUserAgent("app-citynews-a");
        headers.put("Vary", "X-Cache-Version");
        headers.put("X-Cache-Version", String.valueOf(AppInfo.Companion.getRevisionOrDefault()));

        String cookies = null;
        // If the cookie manager throws, cookies stays null and no Cookie header is added.
        try {
            cookies = CookieManager.getInstance().getCookie("https://" + ServerConfig.getApiBaseUrl() + "void");
        } catch (Exception e) {
        }
        TextFormatter tf = TextFormatter.INSTANCE;
        if (tf.hasText(cookies)) {
            nic = tf.extractNicCookie(cookies);
            phpSessionId = tf.extractPhpSessionId(cookies);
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
    public void deliverError(VolleyError pError) {
        // Calls at most one error listener, then clears the strong references; the weak references
        // stay.
        if (errorListenerRef != null && errorListenerRef.get() != null) {
            errorListenerRef.get().onErrorResponse(pError);
        } else if (errorListener != null) {
            errorListener.onErrorResponse(pError);
        }

        clearCallbacks();
    }

    @Override
    public void deliverResponse(T pArticle) {
        // Same order as deliverError: the weakly held listener wins, the strong field is only a
        // fallback, and at most one listener is called.
        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onResponse(pArticle);
        } else if (listener != null) {
            listener.onResponse(pArticle);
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
        // For example, session "abc" and nic "x1" give "PHPSESSID=abc; nic=x1;".
        headers.put("Cookie", "PHPSESSID=" + phpSessionId +
                "; nic=" + nic + ";");
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public String toString() {
        String s = super.toString();
        return new StringBuilder().append(s).append(" params: ").append(params.toString()).toString();
    }
}
