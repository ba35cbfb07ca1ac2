package app.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import app.imageloader.ImageCacheManager;
import pl.pelbetro.mobile.model.pojo.WebServicePOJO;

/**
 * Cache of the web services' icons: a small in-memory LRU cache backed by one file per icon on
 * internal storage, so the icons show at start and offline. The file set follows the configured
 * services through saveWebServices and updateWebServices.
 */
public class ServiceIconCache implements ImageLoader.ImageCache {

    private final File dir;
    private final LruCache<String, Bitmap> memory;

    public ServiceIconCache(Context context, int maxBytes) {
        this.dir = new File(context.getFilesDir(), "service_icons");
        this.memory = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
        dir.mkdirs();
    }

    @Override
    public Bitmap getBitmap(String url) {
        String name = StoredImageCache.fileName(url);
        Bitmap bitmap = memory.get(name);
        if (bitmap == null) {
            bitmap = StoredImageCache.read(new File(dir, name));
            if (bitmap != null) {
                memory.put(name, bitmap);
            }
        }
        return bitmap;
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        String name = StoredImageCache.fileName(url);
        memory.put(name, bitmap);
        StoredImageCache.write(new File(dir, name), bitmap);
    }

    /** Loads every service icon that is not cached yet, through the icon loader (on the main thread, as it requires). */
    public void prefetchIcons(Context context, ArrayList<WebServicePOJO> services) {
        if (services == null) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> prefetchIcons(context, services));
            return;
        }
        ImageLoader loader = ImageCacheManager.getInstance(context).getSmallMemoryLoader();
        for (WebServicePOJO service : services) {
            if (service != null && service.getIcon() != null && getBitmap(service.getIcon()) == null) {
                loader.get(service.getIcon(), new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
            }
        }
    }

    /** Keeps the icons of the given services on storage, drops the others and fetches missing ones. */
    public void saveWebServices(Context context, ArrayList<WebServicePOJO> services) {
        Set<String> keep = new HashSet<>();
        if (services != null) {
            for (WebServicePOJO service : services) {
                if (service != null && service.getIcon() != null) {
                    keep.add(StoredImageCache.fileName(service.getIcon()));
                }
            }
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!keep.contains(file.getName())) {
                    memory.remove(file.getName());
                    file.delete();
                }
            }
        }
        prefetchIcons(context, services);
    }

    /** After an app update: drops every stored icon and fetches the services' icons again. */
    public void updateWebServices(Context context, ArrayList<WebServicePOJO> services) {
        memory.evictAll();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        prefetchIcons(context, services);
    }
}
