package pl.pelbetro.mobile.webkit;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * java.net cookie store kept across runs: cookies live in an in-memory store and are written to
 * private shared preferences after every change, with their expiry as an absolute time, so a
 * reloaded cookie expires when it would have expired.
 */
public class PersistentCookieStore implements CookieStore {

    private static final String PREFS_NAME = "persistent_cookies";
    private static final String KEY_COOKIES = "cookies";

    private final CookieStore store = new CookieManager().getCookieStore();
    /** Absolute expiry time in ms for each stored cookie with a max age. */
    private final Map<HttpCookie, Long> expiryTimes = new HashMap<>();
    private final SharedPreferences preferences;

    public PersistentCookieStore(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        load();
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        addCookie(uri, cookie);
        save();
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        return store.get(uri);
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public synchronized List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        boolean removed = store.remove(uri, cookie);
        if (removed) {
            expiryTimes.remove(cookie);
            save();
        }
        return removed;
    }

    @Override
    public synchronized boolean removeAll() {
        boolean removed = store.removeAll();
        expiryTimes.clear();
        save();
        return removed;
    }

    private void addCookie(URI uri, HttpCookie cookie) {
        store.add(uri, cookie);
        if (cookie.getMaxAge() >= 0) {
            expiryTimes.put(cookie, System.currentTimeMillis() + cookie.getMaxAge() * 1000L);
        } else {
            expiryTimes.remove(cookie);
        }
    }

    private void load() {
        String saved = preferences.getString(KEY_COOKIES, null);
        if (saved == null) {
            return;
        }

        try {
            JSONArray array = new JSONArray(saved);
            long now = System.currentTimeMillis();

            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                long expiresAt = item.optLong("expiresAt", -1);
                if (expiresAt >= 0 && expiresAt <= now) {
                    continue;
                }

                HttpCookie cookie = new HttpCookie(item.getString("name"), item.optString("value", ""));
                if (item.has("domain")) cookie.setDomain(item.getString("domain"));
                if (item.has("path")) cookie.setPath(item.getString("path"));
                cookie.setSecure(item.optBoolean("secure"));
                cookie.setHttpOnly(item.optBoolean("httpOnly"));
                cookie.setVersion(item.optInt("version"));
                cookie.setMaxAge(expiresAt >= 0 ? (expiresAt - now) / 1000L : -1);

                addCookie(item.has("uri") ? new URI(item.getString("uri")) : null, cookie);
                if (expiresAt >= 0) {
                    expiryTimes.put(cookie, expiresAt);
                }
            }
        } catch (Exception e) {
            // unreadable data is dropped with the next save
        }
    }

    private void save() {
        JSONArray array = new JSONArray();
        try {
            for (URI uri : store.getURIs()) {
                // looked up over https so that secure cookies are included as well
                for (HttpCookie cookie : store.get(URI.create("https:" + uri.getRawSchemeSpecificPart()))) {
                    JSONObject item = new JSONObject();
                    item.put("uri", uri.toString());
                    item.put("name", cookie.getName());
                    item.put("value", cookie.getValue());
                    if (cookie.getDomain() != null) item.put("domain", cookie.getDomain());
                    if (cookie.getPath() != null) item.put("path", cookie.getPath());
                    item.put("secure", cookie.getSecure());
                    item.put("httpOnly", cookie.isHttpOnly());
                    item.put("version", cookie.getVersion());
                    Long expiresAt = expiryTimes.get(cookie);
                    item.put("expiresAt", expiresAt == null ? -1 : expiresAt);
                    array.put(item);
                }
            }
        } catch (JSONException e) {
            return;
        }
        preferences.edit().putString(KEY_COOKIES, array.toString()).apply();
    }
}
