/*
 * Callback contract for page-load events: start, finish, error, SSL error decision and URL
 * override.
 */
package pl.pelbetro.mobile.webkit;

import android.webkit.WebView;

public interface WebviewClientListener {
    void onPageStarted(WebView view, String url);

    void onPageFinished();

    void onReceivedError(String url);

    boolean onReceivedSslError(int errorCode);

    void onOverrideUrl(String url);
}
