package app.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.android.volley.toolbox.RequestFuture;

import java.util.concurrent.TimeUnit;

import app.api.LiveBannerRequest;
import app.imageloader.ImageCacheManager;

import pl.pelbetro.mobile.model.pojo.live.LiveBannerPOJO;

/**
 * Loads the live banners (live/list) on a background thread; null when the request fails or takes
 * longer than 10 seconds.
 */
public class LiveBannerLoader extends AsyncTaskLoader<LiveBannerPOJO.List> {

    public LiveBannerPOJO.List banners;

    public LiveBannerLoader(Context context) {
        super(context);
    }

    @Override
    public LiveBannerPOJO.List loadInBackground() {
        RequestFuture<LiveBannerPOJO.List> future = RequestFuture.newFuture();
        LiveBannerRequest request = new LiveBannerRequest(future, future);
        request.setTag("live_banners");
        ImageCacheManager.getInstance(getContext()).addRequest(request);
        try {
            return future.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            request.cancel();
            return null;
        }
    }

    @Override
    public void deliverResult(LiveBannerPOJO.List data) {
        banners = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    /**
     * The caller starts the request with forceLoad; a restarted page gets the banners it already has.
     */
    @Override
    public void onStartLoading() {
        if (banners != null) {
            deliverResult(banners);
        }
    }

    @Override
    public void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onReset() {
        onStopLoading();
        banners = null;
    }
}
