package pl.pelbetro.mobile;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * The host's part of a WebView that Robolectric leaves out: a page load. Robolectric's WebView loads
 * nothing; this shadow fetches the page from the (stand-in) server with the CookieManager's
 * cookies, keeps the cookies the response sets, and then calls the WebViewClient back as a real
 * WebView would (onPageStarted, onReceivedError on failure, onPageFinished) on the main thread.
 * Registered for every test and the start command in robolectric.properties.
 */
@Implements(WebView.class)
public class WebViewEngine extends ShadowWebView {
    @RealObject
    private WebView view;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url); // ShadowWebView passes it on to loadUrl(url, null), which loads it
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        load(url, null);
    }

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        super.loadUrl(url, null);
        load(url, postData);
    }

    private void load(String url, byte[] postData) {
        if (url == null || !url.startsWith("http")) {
            return;
        }
        Thread thread = new Thread(() -> {
            boolean ok;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(ascii(url)).openConnection();
                String cookies = CookieManager.getInstance().getCookie(url);
                if (cookies != null) connection.setRequestProperty("Cookie", cookies);
                if (postData != null) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(postData);
                    }
                }
                ok = connection.getResponseCode() < 400;
                List<String> set = connection.getHeaderFields().get("Set-Cookie");
                if (set != null) for (String cookie : set) CookieManager.getInstance().setCookie(url, cookie);
                connection.getInputStream().close();
            } catch (Exception e) {
                ok = false;
            }
            boolean loaded = ok;
            new Handler(Looper.getMainLooper()).post(() -> {
                WebViewClient client = getWebViewClient();
                if (client == null) return;
                client.onPageStarted(view, url, null);
                if (!loaded) client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "connection failed", url);
                client.onPageFinished(view, url);
            });
        }, "webview-engine");
        thread.setDaemon(true);
        thread.start();
    }

    /** The URL as a browser sends it: spaces, control and non-ASCII characters percent-encoded (UTF-8). */
    private static String ascii(String url) {
        StringBuilder out = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            if (b > 32 && b < 127) out.append((char) b); else out.append(String.format("%%%02X", b & 0xff));
        }
        return out.toString();
    }
}
