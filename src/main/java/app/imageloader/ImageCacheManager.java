package app.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.ByteArrayPool;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.api.AppRequest;
import app.cache.BitmapLruCache;
import app.cache.ServiceIconCache;
import app.cache.StoredImageCache;
import app.util2.AppInfo;

public class ImageCacheManager {

    /**
     * 10 MB, that is 10 * 1024 * 1024 = 10485760 bytes, shared by the stored image cache and the
     * Volley disk cache.
     */
    public static final int DISK_CACHE_VALUE = 10 * 1024 * 1024;

    /**
     * 512 KB budget for the service icon cache.
     */
    public static final int ICONS_CACHE_VALUE = 512 * 1024;

    public static ImageCacheManager instance;

    public final RequestQueue requestQueue;

    public final BitmapLruCache memoryCache;
    public final ImageLoader memoryLoader;

    public final StoredImageCache diskCache;
    public final ImageLoader diskLoader;

    public final ServiceIconCache smallMemoryCache;
    public final ImageLoader smallMemoryLoader;

    public static String userAgent = null;

    public static String getUserAgent() {
        return userAgent;
    }

    /**
     * Stores the application context, not the caller's, so the singleton does not hold an
     * activity. The user agent is filled on the first call that finds it null.
     */
    public static synchronized ImageCacheManager getInstance(Context appContext) {
        if (instance == null) {
            instance = new ImageCacheManager(appContext.getApplicationContext());
        }
        if (userAgent == null) {
            userAgent = AppInfo.Companion.getOrCreate(appContext).getAgentString();
        }
        return instance;
    }

    public ImageCacheManager(Context appContext) {
        requestQueue = createRequestQueue(appContext);

        memoryCache = new BitmapLruCache();
        // Decodes in RGB_565, which uses 2 bytes per pixel instead of 4 and has no alpha channel,
        // so transparent images lose transparency.
        memoryLoader = new ImageLoader(requestQueue, memoryCache) {
            @Override
            public Request<Bitmap> makeImageRequest(String requestUrl, final int maxWidth, final int maxHeight, final ImageView.ScaleType scaleType, final String cacheKey) {
                return new ImageRequest(requestUrl, response -> onGetImageSuccess(cacheKey, response), maxWidth, maxHeight, scaleType, Bitmap.Config.RGB_565, error -> onGetImageError(cacheKey, error)) {
                    // Both loaders send the same headers; keep them in step when changing one.
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<>();
                        params.put("User-agent", getUserAgent());
                        params.put("Vary", "X-Cache-Version");
                        params.put("X-Cache-Version", String.valueOf(AppInfo.Companion.getRevisionOrDefault()));
                        return params;
                    }
                };
            }

        };

        diskCache = new StoredImageCache(appContext, DISK_CACHE_VALUE);
        diskLoader = new ImageLoader(requestQueue, diskCache) {
            @Override
            public Request<Bitmap> makeImageRequest(String requestUrl, final int maxWidth, final int maxHeight, final ImageView.ScaleType scaleType, final String cacheKey) {
                return new ImageRequest(requestUrl, response -> onGetImageSuccess(cacheKey, response), maxWidth, maxHeight, scaleType, Bitmap.Config.RGB_565, error -> onGetImageError(cacheKey, error)) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<>();
                        params.put("User-agent", getUserAgent());
                        params.put("Vary", "X-Cache-Version");
                        params.put("X-Cache-Version", String.valueOf(AppInfo.Companion.getRevisionOrDefault()));
                        return params;
                    }
                };
            }

        };

        smallMemoryCache = new ServiceIconCache(appContext, ICONS_CACHE_VALUE);
        // Uses the default request building, so icon requests carry none of the custom headers
        // above.
        smallMemoryLoader = new ImageLoader(requestQueue, smallMemoryCache);
    }

    /**
     * Prefers external cache storage and falls back to internal storage when it is unavailable
     * (null). The result of mkdirs is ignored.
     */
    private static DiskBasedCache createDiskCache(Context appContext) {
        File cacheDir = appContext.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = appContext.getCacheDir();
        }
        final File imageDir = new File(cacheDir, "trojmiastopl");
        imageDir.mkdirs();
        return new DiskBasedCache(imageDir, DISK_CACHE_VALUE);
    }

    public static RequestQueue createRequestQueue(Context appContext) {
        // Byte pool of 6 * 1024 = 6144 bytes for reusing response buffers.
        BasicNetwork network = new BasicNetwork(new OkHttpUrlFactory(appContext), new ByteArrayPool(6 * 1024));
        // Four network dispatcher threads share this queue.
        RequestQueue requestQueue = new RequestQueue(createDiskCache(appContext), network, 4);

        requestQueue.start();

        return requestQueue;
    }

    public void cancelRequest(Object tag) {
        requestQueue.cancelAll(tag);
    }

    public ImageLoader getMemoryLoader() {
        return memoryLoader;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public ServiceIconCache getSmallMemoryCache() {
        return smallMemoryCache;
    }

    public ImageLoader getSmallMemoryLoader() {
        return smallMemoryLoader;
    }

    public StoredImageCache getDiskCache() {
        return diskCache;
    }

    public ImageLoader getDiskLoader() {
        return diskLoader;
    }

    /**
     * Only AppRequest gets the user agent; it may still be null if getInstance has not run yet.
     */
    public void addRequest(Request request) {
        if (request instanceof AppRequest) {
            AppRequest appRequest = (AppRequest) request;
            appRequest.setUserAgent(userAgent);
        }

        requestQueue.add(request);
    }
}
