package app.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Image cache on internal storage for the images of stored (offline) articles, one file per image
 * URL. The loader's size prefix of a cache key is ignored, so an image is found by its plain URL
 * as well. When the files pass the size budget, the least recently written are deleted.
 */
public class StoredImageCache implements ImageLoader.ImageCache {

    private final File dir;
    private final long maxBytes;

    public StoredImageCache(Context context, int maxBytes) {
        this.dir = new File(context.getFilesDir(), "stored_images");
        this.maxBytes = maxBytes;
        dir.mkdirs();
    }

    /** The image URL of an ImageLoader cache key ("#W<w>#H<h>#S<scale><url>") or of a plain URL. */
    static String urlOf(String key) {
        return key == null ? "" : key.replaceFirst("^#W\\d+#H\\d+#S\\d+", "");
    }

    /** File name for an image URL: the hex MD5 of the URL. */
    static String fileName(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(urlOf(key).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(urlOf(key).hashCode());
        }
    }

    static Bitmap read(File file) {
        return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    static void write(File file, Bitmap bitmap) {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            file.delete();
        }
    }

    @Override
    public Bitmap getBitmap(String url) {
        return read(new File(dir, fileName(url)));
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        write(new File(dir, fileName(url)), bitmap);
        trim();
    }

    public void remove(String url) {
        new File(dir, fileName(url)).delete();
    }

    // Deletes the oldest files until the rest fit in maxBytes.
    private void trim() {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < files.length && total > maxBytes; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }
}
