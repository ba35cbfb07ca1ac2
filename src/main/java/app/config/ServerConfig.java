package app.config;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Server addresses and upload limits. A dev host label saved in the About screen switches every
 * address to "<label>.portal.example"; loadDevHost reads it once at start, so a change takes effect
 * after a restart.
 */
public final class ServerConfig {

    private static final String PREFS_NAME = "server_config";
    private static final String KEY_DEV_HOST = "dev_host";
    private static final String PROD_HOST = "www.portal.example";
    private static final String DOMAIN = ".portal.example";
    private static final String API_PATH = "webapi/v2/android/";

    // Attachments one report may carry.
    private static final int MAX_ATTACHMENTS = 5;

    private static String devHost = null;

    private ServerConfig() {
    }

    /** Host with a trailing slash, without the scheme, e.g. "www.portal.example/". */
    public static String getHost() {
        return (devHost != null ? devHost + DOMAIN : PROD_HOST) + "/";
    }

    /** Base of the JSON API, used as "https://" + getApiBaseUrl() + path. */
    public static String getApiBaseUrl() {
        return getHost() + API_PATH;
    }

    /** Base of the mobile site, used as "https://" + getMobileBaseUrl() + relative url. */
    public static String getMobileBaseUrl() {
        return getHost();
    }

    /** Base of the web site; a page under it ends the payment flow. */
    public static String getWebBaseUrl() {
        return getHost();
    }

    /** Developer key for the YouTube player; the app ships none, so the player gets an empty key. */
    public static String getMapsApiKey() {
        return "";
    }

    /** The most attachments one report may carry. */
    public static int getMaxRetries() {
        return MAX_ATTACHMENTS;
    }

    /** App-specific pictures directory for taken photos, picked copies and compressed videos. */
    public static File getPicturesDir(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    /** Free bytes on the storage that holds the pictures directory. */
    public static long getStorageSize(Context context) {
        File dir = getPicturesDir(context);
        return new StatFs((dir != null ? dir : context.getFilesDir()).getPath()).getAvailableBytes();
    }

    /** Reads the saved dev host label (null when none) and makes it the current host. */
    public static String loadDevHost(Context context) {
        devHost = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_DEV_HOST, null);
        return devHost;
    }

    /** Saves the dev host label, or clears it with null; used from the next start. */
    public static void saveDevHost(String host, Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_DEV_HOST, host).apply();
    }
}
