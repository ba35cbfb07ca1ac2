package app.imageloader;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.internal.huc.OkHttpURLConnection;
import okhttp3.internal.huc.OkHttpsURLConnection;

import com.android.volley.toolbox.HurlStack;

import pl.pelbetro.mobile.PelbetroApplication;
import pl.pelbetro.mobile.webkit.WebkitCookieManagerProxy;

/**
 * Uses OkHttp implementation of {@link HttpURLConnection} for Volley ImageLoader
 */
public class OkHttpUrlFactory extends HurlStack {

    /**
     * OkHttp client shared by every connection this stack creates, so the cookie jar and
     * interceptor apply to all image and API traffic sent through it.
     */
    public OkHttpClient client;

    public OkHttpUrlFactory(Context context) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // Runs as a network interceptor, so the traffic stats tag is set on the thread that
        // actually does the network call, once per network attempt.
        builder.addNetworkInterceptor(chain -> {
            PelbetroApplication.setTrafficStatsTag();
            return chain.proceed(chain.request());
        });

        builder.cookieJar(new WebkitCookieManagerProxy(context));

        client = builder.build();
    }

    @Override
    public HttpURLConnection createConnection(URL url) {
        final String protocol = url.getProtocol();

        // Only an exact lowercase "https" gets the TLS connection; every other protocol falls
        // through to the plain connection.
        if ("https".equals(protocol)) {
            return new OkHttpsURLConnection(url, client);
        }

        return new OkHttpURLConnection(url, client);
    }
}
