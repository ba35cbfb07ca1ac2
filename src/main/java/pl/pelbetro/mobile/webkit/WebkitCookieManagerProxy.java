package pl.pelbetro.mobile.webkit;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * OkHttp cookie jar over the WebView's CookieManager, so API calls and web pages share one set of
 * cookies (the session cookie among them).
 */
public class WebkitCookieManagerProxy implements CookieJar {

    public WebkitCookieManagerProxy(Context context) {
        CookieSyncManager.createInstance(context.getApplicationContext());
        CookieManager.getInstance().setAcceptCookie(true);
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        CookieManager cookieManager = CookieManager.getInstance();
        String urlString = url.toString();

        for (Cookie cookie : cookies) {
            cookieManager.setCookie(urlString, cookie.toString());
        }
        cookieManager.flush();
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        String cookieHeader = CookieManager.getInstance().getCookie(url.toString());
        if (cookieHeader == null || cookieHeader.isEmpty()) {
            return Collections.emptyList();
        }

        List<Cookie> cookies = new ArrayList<>();
        for (String pair : cookieHeader.split(";")) {
            Cookie cookie = Cookie.parse(url, pair.trim());
            if (cookie != null) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }
}
