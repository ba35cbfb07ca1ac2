package pl.pelbetro.mobile.webkit;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

import app.config.UrlRouter;

import pl.pelbetro.mobile.activity.ExternalServicesActivity;
import pl.pelbetro.mobile.activity.PelbetroActivity;
import pl.pelbetro.mobile.activity.WebViewActivity;
import pl.pelbetro.mobile.activity.webview.CustomURLWebViewActivity;
import pl.pelbetro.mobile.model.pojo.WebServicePOJO;

/**
 * WebViewClient of the app's web screens. Page events go to the WebviewClientListener; a link to
 * the start page of the service being shown stays in the WebView, and any other link is handed to
 * the listener's onOverrideUrl, which usually ends in resolveOnOverrideUrl. Activity and listener are held only
 * weakly, and updateReference points them at a recreated host.
 */
public class CustomWebViewClient extends WebViewClient {

    /**
     * Implemented by the screens that route the portal's own links through the app.
     */
    public interface OnOverrideOwnURLInterface {
        void onOverrideOwnURL(String url);
    }

    private WeakReference<PelbetroActivity> activityReference = new WeakReference<>(null);
    private WeakReference<WebviewClientListener> listenerReference = new WeakReference<>(null);

    /** Service whose pages are kept in this WebView; null keeps none. */
    private WebServicePOJO webService = null;

    /**
     * Without a listener every page stays in the WebView and no events are passed on.
     */
    public CustomWebViewClient() {
    }

    public CustomWebViewClient(PelbetroActivity activity, WebviewClientListener listener) {
        activityReference = new WeakReference<>(activity);
        listenerReference = new WeakReference<>(listener);
    }

    public void updateReference(ExternalServicesActivity activity, WebviewClientListener listener) {
        activityReference = new WeakReference<>(activity);
        listenerReference = new WeakReference<>(listener);
    }

    public void setWebService(WebServicePOJO webService) {
        this.webService = webService;
    }

    /**
     * Opens a link that left a web screen: an article opens natively (unless the WebViewActivity
     * ignores articles), a web page outside the site opens in a custom tab, and any other link
     * (the site's own pages, tel:, mailto: and the like) goes to the listener's onOverrideOwnURL.
     */
    public static void resolveOnOverrideUrl(PelbetroActivity activity, OnOverrideOwnURLInterface listener, String url) {
        if (activity == null || activity.isFinishing() || url == null) {
            return;
        }

        boolean ignoreArticles = activity instanceof WebViewActivity && ((WebViewActivity) activity).getIgnoreOpenArticle();
        int articleId = UrlRouter.getArticleId(url);

        if (articleId >= 0 && !ignoreArticles) {
            activity.openNewArticle(articleId);
        } else if (UrlRouter.isExternalUrl(url)) {
            CustomURLWebViewActivity.openCustomTab(activity, url);
        } else {
            listener.onOverrideOwnURL(url);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        WebviewClientListener listener = listenerReference.get();
        PelbetroActivity activity = activityReference.get();

        if (listener == null || activity == null || activity.isFinishing()) {
            return false;
        }

        // the shown service's start page loads in place
        if (webService != null && UrlRouter.matchesServiceUrl(webService, url)) {
            return false;
        }

        listener.onOverrideUrl(url);
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        WebviewClientListener listener = listenerReference.get();
        if (listener != null) {
            listener.onPageStarted(view, url);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        WebviewClientListener listener = listenerReference.get();
        if (listener != null) {
            listener.onPageFinished();
        }
    }

    /**
     * Called for the page itself, not for its parts.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

        WebviewClientListener listener = listenerReference.get();
        if (listener != null) {
            listener.onReceivedError(failingUrl);
        }
    }

    /**
     * The listener is told the error; the page with a certificate error is never loaded.
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        WebviewClientListener listener = listenerReference.get();
        if (listener != null) {
            listener.onReceivedSslError(error.getPrimaryError());
        }
        handler.cancel();
    }
}
