package pl.pelbetro.mobile.webkit;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import pl.pelbetro.mobile.activity.webview.AdsPaymentWebActivity;

/**
 * WebViewClient of the payment screen. The checkout is the server's web page: this client only
 * passes its navigation and errors to the activity, which closes when the page leads back to the
 * portal, and judges nothing about the payment itself.
 */
public class PaymentsWebViewClient extends WebViewClient {

    private final AdsPaymentWebActivity activity;

    public PaymentsWebViewClient(AdsPaymentWebActivity activity) {
        this.activity = activity;
    }

    /**
     * Every page stays in this WebView unless the activity finished on it.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        activity.onOverrideUrl(url);
        return activity.isFinishing();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        activity.onPageStarted(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        activity.onPageFinished();
    }

    /**
     * Called for the page itself, not for its parts.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        activity.onReceivedError(description);
    }

    /**
     * The activity shows the error; the page is not loaded.
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        activity.onReceivedSslError(error.getPrimaryError());
        handler.cancel();
    }
}
