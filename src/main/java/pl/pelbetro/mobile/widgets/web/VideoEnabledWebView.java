package pl.pelbetro.mobile.widgets.web;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;

import pl.pelbetro.mobile.webkit.VideoEnabledWebChromeClient;

/**
 * Observable WebView that knows its VideoEnabledWebChromeClient, so callers can ask whether a
 * video is fullscreen and leave it.
 */
public class VideoEnabledWebView extends ObservableWebView {

    private VideoEnabledWebChromeClient videoEnabledWebChromeClient = null;

    public VideoEnabledWebView(Context context) {
        super(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        videoEnabledWebChromeClient = client instanceof VideoEnabledWebChromeClient ? (VideoEnabledWebChromeClient) client : null;
        super.setWebChromeClient(client);
    }

    public boolean isVideoFullscreen() {
        return videoEnabledWebChromeClient != null && videoEnabledWebChromeClient.isVideoFullscreen();
    }

    public void exitFullscreen() {
        if (isVideoFullscreen()) {
            videoEnabledWebChromeClient.onBackPressed();
        }
    }
}
