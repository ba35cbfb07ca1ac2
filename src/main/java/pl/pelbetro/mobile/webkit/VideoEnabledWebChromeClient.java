package pl.pelbetro.mobile.webkit;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

import pl.pelbetro.mobile.widgets.web.VideoEnabledWebView;

/**
 * WebChromeClient that plays a page's fullscreen video in the activity's video layout: the
 * content view is hidden while the video view is shown there, and a back press or
 * VideoEnabledWebView.exitFullscreen brings the page back.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private final View activityNonVideoView;
    private final ViewGroup activityVideoView;
    private final View loadingView;

    private boolean isVideoFullscreen = false;
    private View videoView = null;
    private CustomViewCallback videoViewCallback = null;
    private ToggledFullscreenCallback toggledFullscreenCallback = null;

    /**
     * @param activityNonVideoView view hidden while a video is fullscreen
     * @param activityVideoView    layout the fullscreen video is put in
     * @param loadingView          view shown while the video loads, or null for the default one
     * @param webView              the web view this client is set on (it finds this client
     *                             through setWebChromeClient)
     */
    public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView, View loadingView, VideoEnabledWebView webView) {
        this.activityNonVideoView = activityNonVideoView;
        this.activityVideoView = activityVideoView;
        this.loadingView = loadingView;
    }

    public boolean isVideoFullscreen() {
        return isVideoFullscreen;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        this.toggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (isVideoFullscreen || activityVideoView == null) {
            callback.onCustomViewHidden();
            return;
        }

        isVideoFullscreen = true;
        videoView = view;
        videoViewCallback = callback;

        if (activityNonVideoView != null) {
            activityNonVideoView.setVisibility(View.INVISIBLE);
        }
        activityVideoView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activityVideoView.setVisibility(View.VISIBLE);

        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    @Override
    public void onHideCustomView() {
        if (!isVideoFullscreen) {
            return;
        }

        isVideoFullscreen = false;

        activityVideoView.removeView(videoView);
        activityVideoView.setVisibility(View.GONE);
        if (activityNonVideoView != null) {
            activityNonVideoView.setVisibility(View.VISIBLE);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        CustomViewCallback callback = videoViewCallback;
        videoView = null;
        videoViewCallback = null;
        if (callback != null) {
            callback.onCustomViewHidden();
        }

        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            return loadingView;
        }
        return super.getVideoLoadingProgressView();
    }

    /**
     * Leaves fullscreen video if it is shown.
     *
     * @return true when the back press was used for that
     */
    public boolean onBackPressed() {
        if (isVideoFullscreen) {
            onHideCustomView();
            return true;
        }
        return false;
    }
}
