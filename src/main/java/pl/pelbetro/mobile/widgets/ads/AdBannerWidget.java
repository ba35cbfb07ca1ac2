/*
 * Shows an ad banner in a WebView inside a card frame, sized to fit the screen width, and handles
 * its clicks and impression tracking. A banner is bound directly through showAd or bindBanner, or
 * fetched by loadArticleAd from the article's source url, stored, and then bound. Binding installs
 * a tap handler that routes the click-through url, clears the page-load timestamp kept as the
 * content frame's tag, and loads the content as a url or as wrapped HTML. Impressions requested
 * before any banner exists are deferred and sent when a fetched banner is applied. Non-touch
 * impressions are sent only once a page load has stamped the tag.
 */
package pl.pelbetro.mobile.widgets.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.cardview.widget.CardView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.imageloader.ImageCacheManager;
import app.api.AppRequest;
import app.net.request.banner.AdBannerJsonRequest;
import app.net.request.banner.AdBannerXmlRequest;
import app.net.request.banner.AdTrackingRequest;
import app.analytics.tracking.EventTracker;
import app.config.UrlRouter;
import app.util2.AppInfo;
import app.util2.ScreenInsets;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.model.db.dao.widget.AdBannerDAO;
import pl.pelbetro.mobile.model.pojo.AdBannerPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleAdPOJO;
import pl.pelbetro.mobile.webkit.CustomWebViewClient;

public class AdBannerWidget extends FrameLayout {

    /**
     * Receives click and impression events; while null, no tracking calls are made.
     */
    public EventTracker trackingInterface = null;
    /**
     * Banner currently bound; null until the first bind, and impressions requested while it is
     * null are deferred.
     */
    public AdBannerPOJO banner = null;
    public WebView webView = null;
    /**
     * While true, a finished page load does not stamp the content frame. bindBanner always loads
     * with it false.
     */
    public boolean loadedAsHtml = true;
    /**
     * Its size comes from fitToWidth, and its tag holds the page-load time in milliseconds, or
     * null.
     */
    public CardView contentFrame;
    /**
     * Consumed by the next applyAdBanner, which registers impressions only when this is set and
     * then clears it.
     */
    public boolean pendingImpression = false;

    public String sourceUrl = null;

    //region [LIFE-CYCLE]
    public AdBannerWidget(Context context) {
        super(context);
        initWebView();
    }
    //endregion

    public static boolean isLoadedAsHtml(AdBannerWidget widget) {
        return widget.loadedAsHtml;
    }

    /**
     * Static accessors used from the anonymous web view client.
     */
    public static CardView getContentFrame(AdBannerWidget widget) {
        return widget.contentFrame;
    }

    //region [BANNER-MANIPULATION]
    private void applyAdBanner(int bH, int bW, Activity activity, AdBannerPOJO article) {
        // The -1 defaults, or any non-positive option size, keep the fetched banner's own size;
        // the banner is saved before it is bound.
        if (bH > 0 && bW > 0) {
            article.setWidth(bW);
            article.setHeight(bH);
        }
        AdBannerDAO.saveAdBanner(this.getContext().getContentResolver(), article);
        bindBanner(activity, article, pendingImpression);
        pendingImpression = false;
    }

    private void hideAd(VolleyError error) {
        this.setVisibility(View.GONE);
    }

    /**
     * Every touch goes to the gesture detector, but only a single tap-up counts as a click.
     * Returning true for all events keeps the web view from handling touches itself.
     */
    private boolean handleClick(GestureDetector gestureDetector, Activity activity, String url, View view, MotionEvent ev) {
        boolean isClick = gestureDetector.onTouchEvent(ev);
        if (isClick && activity != null && !activity.isFinishing()) {
            Intent adClickIntent = null;
            int clickedOffset = 0;
            String trackerName = null;

            // With no in-app route for the click url, its "__"-separated segments are searched for
            // "oadest="; a value that is a web url after decoding is routed and used as the
            // tracker name, and a later match overrides an earlier one.
            if ((adClickIntent = UrlRouter.createIntentForUrl(activity, url)) == null ) {
                // look for an "oadest=" segment holding the destination url and follow it
                for(String param:url.split("__")) {
                    if (param.startsWith("oadest=")) {
                        String oadest = param.replaceFirst("oadest=","");
                        oadest = Uri.decode(oadest);
                        if (Patterns.WEB_URL. matcher(oadest).matches()) {
                            adClickIntent = UrlRouter.createIntentForUrl(activity, oadest);
                            trackerName = oadest;
                        }
                    }
                }
            }
            // The intent can still be null here; the original url is passed along as well.
            UrlRouter.openUrl(activity, adClickIntent, url);
            if (trackingInterface != null) {
                // Milliseconds from page-load completion to the click; it stays 0 if no load was
                // stamped.
                if(contentFrame.getTag() != null && contentFrame.getTag() instanceof Long) {
                    clickedOffset = (int) (System.currentTimeMillis()-(long)contentFrame.getTag());
                }
                trackingInterface.trackAdClick(trackerName, url, clickedOffset);
            }
        }
        // Returning true for every event, clicks or not, consumes all touches.
        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void showAd(final Activity activity, AdBannerPOJO article) {
        bindBanner(activity, article, true);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void bindBanner(final Activity activity, AdBannerPOJO article, boolean registerImpression) {
        // Rebinding an equal banner does nothing, so there is no new load or impression; article
        // must not be null.
        if (article.equals(banner))
            return;
        this.sourceUrl = article.getSourceUrl();
        banner = article;
        // updateSize reads banner, so banner has to be assigned before this call.
        updateSize();

        final String url = article.getClickThroughUrl();

        final GestureDetector gestureDetector = new GestureDetector(getContext(), new ClickGestureListener());
        // Without a click-through url, any previous touch handler is removed and taps do nothing.
        webView.setOnTouchListener((url == null) ? null : (View v, MotionEvent ev) -> handleClick(gestureDetector, activity, url, v, ev));

        webView.stopLoading();

        // Clearing the stamp makes non-touch impressions and click offsets wait for this banner's
        // page to finish.
        this.contentFrame.setTag(null);
        resumeWebView();
        if (registerImpression) {
            trackImpressions(true);
        }
        String content = article.getContent().trim();
        String adType = article.getType();
        // Types other than "url", "img" and "html5" load nothing.
        if ("url".equals(adType) || "img".equals(adType)) {
            loadUrlContent(content);
        } else if ("html5".equals(adType)) {
            // The content is wrapped in a zero-margin body and loaded with isAdHtml false, so its
            // finished load is stamped like a url load.
            loadHtml("<body style=\"margin: 0; padding: 0\">" + content + "</body>", false);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public void loadArticleAd(final Activity activity, ArticleAdPOJO article) {
        this.sourceUrl = article.getSourceUrl();
        AppRequest request;
        int bH = -1, bW = -1;
        boolean isXml = false;

        // Options are a JSON string. When both width and height are present, the frame is resized
        // at once, and the same size is later applied to the fetched banner.
        if (article.getOptions() != null) {
            JsonObject optionsJson = new JsonParser().parse(article.getOptions()).getAsJsonObject();
            if(optionsJson != null){
                if(optionsJson.has("height") && optionsJson.has("width")) {
                    bW = optionsJson.get("width").getAsInt();
                    bH = optionsJson.get("height").getAsInt();
                    fitToWidth(bW, bH);
                }
                if(optionsJson.has("type") && !optionsJson.get("type").isJsonNull()){
                    isXml = "xmlrpc".equals(optionsJson.get("type").getAsString());
                }
            }
        }
        final int _bH = bH;
        final int _bW = bW;
        // The fetched banner is sized, stored and bound; a failed request hides the whole widget.
        Response.Listener<AdBannerPOJO> bannerListener = response -> applyAdBanner(_bH, _bW, activity, response);
        Response.ErrorListener errorListener = error -> hideAd(error);

        // "xmlrpc" ads are fetched with their own request type
        if(isXml) {
            request = new AdBannerJsonRequest(article.getSourceUrl(), bannerListener, errorListener);
        }else {
            request = new AdBannerXmlRequest(article.getSourceUrl(), bannerListener, errorListener);
        }
        // The request goes on the shared ImageCacheManager queue, and the result arrives through
        // the listeners above.
        ImageCacheManager.getInstance(this.getContext()).addRequest(request);
    }

    //endregion

    //region [WEBVIEW-engine]
    @SuppressLint("SetJavaScriptEnabled")
    public final void initWebView() {
        // The widget fills the parent width, wraps its height and is centred horizontally.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        this.setLayoutParams(layoutParams);

        LayoutInflater.from(this.getContext()).inflate(R.layout.widget_ad_banner_layout, this, true);
        contentFrame = findViewById(R.id.widget_ad_banner_content_frame);

        //region [SETUP-WEBVIEW]
        webView =  findViewById(R.id.widget_ad_banner_webview);
        // The web view sends the app's agent string and runs with JavaScript and DOM storage on.
        String newUA = AppInfo.Companion.getOrCreate(webView.getContext()).getAgentString();
        webView.getSettings().setUserAgentString(newUA);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new CustomWebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url){
                super.onPageFinished(view, url);
                // Stamps the frame with the current time; trackImpressions and handleClick read
                // this stamp.
                if(!isLoadedAsHtml(AdBannerWidget.this)) {
                    getContentFrame(AdBannerWidget.this).setTag(System.currentTimeMillis());
                }
            }
        });

        // disable long clicks on the banner
        webView.setOnLongClickListener((v)-> true);
        webView.setLongClickable(false);
        webView.setHapticFeedbackEnabled(false);

        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        //endregion
    }

    public String getSourceUrl() {
        return this.sourceUrl;
    }

    public final void loadHtml(String data, boolean isAdHtml) {
        loadedAsHtml = isAdHtml;
        // The HTML is passed base64-encoded, so characters such as '#' or '%' in it are not read
        // as url syntax.
        String base64data = Base64.encodeToString(data.getBytes(), Base64.DEFAULT);
        webView.loadData(base64data, "text/html; charset=UTF-8", "base64");
        // Both load paths use a hardware layer and a transparent background after the load starts.
        setupWebViewLayer();
    }

    public final void loadUrlContent(String url) {
        loadedAsHtml = false;
        webView.loadUrl(url);
        setupWebViewLayer();
    }

    public void releaseWebView() {
        // After destroy, the web view must not be loaded or resumed again.
        webView.destroy();
    }

    public void pauseWebView() {
        webView.onPause();
    }

    public void resumeWebView() {
        webView.onResume();
    }

    /**
     * One tracking request is queued per impression url; the tracker is told only when at least
     * one url exists.
     */
    public final void sendImpressions(boolean onTouch) {
        for(String url:banner.getImpressionUrl())
            ImageCacheManager.getInstance(getContext()).addRequest(new AdTrackingRequest(url));

        if(banner.getImpressionUrl().size()>0 && trackingInterface!=null)
            trackingInterface.trackAdImpression(banner.getImpressionUrl(), onTouch);
    }
    //endregion

    //region [EVENT-TRACKING]
    public void setTrackingInterface(EventTracker trackingInterface) {
        this.trackingInterface = trackingInterface;
    }

    /**
     * Hiding the ad counts as a non-touch impression.
     */
    public void onAdHidden() {
        trackImpressions(false);
    }
    /**
     * With no banner, the impression is deferred. A touch sends it at once. Otherwise it is sent
     * only if the current page has finished loading, and dropped if not.
     */
    public void trackImpressions(boolean onTouch) {
        if( banner ==null){
            pendingImpression = true;
        } else if(onTouch) {
            sendImpressions(true);
        } else if(contentFrame.getTag() != null){
            sendImpressions(false);
        }
    }
    //endregion

    //region [SETTERS/GETTERS]
    public final void updateSize(){
        // Banner sizes are in dp; fitToWidth converts and scales them.
        fitToWidth(banner.getWidth(), banner.getHeight());
    }

    /**
     * Converts the dp size to pixels and shrinks it in steps of 4/5 until it fits, with the
     * frame's side margins, in the ScreenInsets width. For example, 320 dp at density 2 is 640 px;
     * with 32 px of margins and a 600 px screen, one step gives 512 px and scale 80.
     */
    public final void fitToWidth(int bW, int bH){
        ScreenInsets sInst = ScreenInsets.getInstance(getContext());
        int newW = sInst.getWidthOrMinSide(false);

        LayoutParams lp = (LayoutParams) contentFrame.getLayoutParams();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int _newW = lp.leftMargin+lp.rightMargin;
        float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bW, metrics);
        float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bH, metrics);

        int i = 100;
        //do some scale down to fit the column, and scale
        while (newW < (width + _newW)) {
            width = width * 4 / 5;
            height = height * 4 / 5;
            // Integer division makes the percentage run 100, 80, 64, 51 and onwards.
            i = i * 4 / 5;
        }
        lp.width = (int) width;
        lp.height = (int) height;
        // Set only after shrinking, as the percentage times density; for example, 80 at density 2
        // gives 160.
        if (i != 100) {
            webView.setInitialScale((int) (i * (getResources().getDisplayMetrics().density)));
        }
        // Setting the params again makes the frame lay out with the new size.
        contentFrame.setLayoutParams(lp);
    }
    //endregion

    public final void setupWebViewLayer() {
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Claims only single tap-ups, so handleClick treats a tap as a click; the private constructor
     * leaves creation to this widget.
     */
    public class ClickGestureListener extends GestureDetector.SimpleOnGestureListener {

        private ClickGestureListener() {}

        @Override
        public boolean onSingleTapUp(MotionEvent ev) {
            return true;
        }
    }
}
