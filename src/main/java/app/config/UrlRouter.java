package app.config;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.pelbetro.mobile.activity.ArticleSingleActivity;
import pl.pelbetro.mobile.activity.PelbetroActivity;
import pl.pelbetro.mobile.activity.webview.CustomURLWebViewActivity;
import pl.pelbetro.mobile.activity.webview.ServiceWebActivity;
import pl.pelbetro.mobile.model.db.dao.WebServiceDAO;
import pl.pelbetro.mobile.model.pojo.WebServicePOJO;

/**
 * Routes URLs to the app's own screens: article links ("<host>/<title>-n<id>.html") to
 * ArticleSingleActivity, links under a configured service's base URL to that service's activity,
 * YouTube and Facebook videos to their players, and any other web link to a custom tab or the
 * in-app browser. The services come from setServices, or from the web_service table until it is
 * called.
 */
public final class UrlRouter {

    private static final String DOMAIN = "portal.example";

    // Path of an article page at the root of the site: "/<title>-n<id>.html" or "/n<id>.html".
    private static final Pattern ARTICLE_PATH = Pattern.compile("^/(?:[^/]*-)?n(\\d+)\\.html$");

    private static final Pattern YOUTUBE_ID = Pattern.compile(
            "(?:youtube(?:-nocookie)?\\.com/(?:watch\\?(?:.*&)?v=|embed/|v/|shorts/|live/)|youtu\\.be/)([A-Za-z0-9_-]{11})");

    private static final Pattern FACEBOOK_VIDEO = Pattern.compile(
            "^(?:https?://)?(?:(?:www|m|web)\\.)?(?:fb\\.watch/|facebook\\.com/(?:.*/videos/|video\\.php|watch|reel/))");

    private static ArrayList<WebServicePOJO> services;

    private UrlRouter() {
    }

    public static void setServices(ArrayList<WebServicePOJO> list) {
        services = list == null ? null : new ArrayList<>(list);
    }

    private static ArrayList<WebServicePOJO> getServices(Context context) {
        if ((services == null || services.isEmpty()) && context != null) {
            services = WebServiceDAO.getAllServices(context.getContentResolver());
        }
        return services == null ? new ArrayList<>() : services;
    }

    public static WebServicePOJO getServiceByType(Context context, String type) {
        for (WebServicePOJO service : getServices(context)) {
            if (service != null && type != null && type.equals(service.getType())) {
                return service;
            }
        }
        return null;
    }

    public static WebServicePOJO getServiceByBarIndex(Context context, int barIndex) {
        for (WebServicePOJO service : getServices(context)) {
            if (service != null && service.getBottomBarIndex() == barIndex) {
                return service;
            }
        }
        return null;
    }

    // Scheme and trailing slash are ignored when URLs are compared.
    private static String normalize(String url) {
        String s = url.trim().replaceFirst("^(?i)https?://", "");
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /** The service whose base URL is the longest prefix of the URL, or null. */
    public static WebServicePOJO findServiceByUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String target = normalize(url);
        WebServicePOJO found = null;
        int foundLength = -1;
        for (WebServicePOJO service : getServices(context)) {
            if (service == null || service.getBaseUrl() == null) {
                continue;
            }
            for (String baseUrl : service.getBaseUrl()) {
                if (TextUtils.isEmpty(baseUrl)) {
                    continue;
                }
                String base = normalize(baseUrl);
                // The base must end where a path segment, query or fragment of the URL ends.
                boolean under = target.startsWith(base)
                        && (target.length() == base.length() || "/?#".indexOf(target.charAt(base.length())) >= 0);
                if (under && base.length() > foundLength) {
                    found = service;
                    foundLength = base.length();
                }
            }
        }
        return found;
    }

    /** True when the URL is the service's own start page (its primary base URL). */
    public static boolean matchesServiceUrl(WebServicePOJO service, String url) {
        if (service == null || url == null || service.getBaseUrl() == null || service.getBaseUrl().isEmpty()) {
            return false;
        }
        return normalize(service.getPrimaryBaseUrl()).equals(normalize(url));
    }

    private static String getHost(String url) {
        if (url == null) {
            return null;
        }
        String host = Uri.parse(url.contains("://") ? url : "https://" + url).getHost();
        return host == null ? null : host.toLowerCase(Locale.ROOT);
    }

    private static boolean isWebUrl(String url) {
        return url != null && url.toLowerCase(Locale.ROOT).matches("^https?://.*");
    }

    /** True for a URL on the app's own site. */
    public static boolean isInternalUrl(String url) {
        String host = getHost(url);
        return host != null && (host.equals(DOMAIN) || host.endsWith("." + DOMAIN));
    }

    /** True for a web link outside the app's own site. */
    public static boolean isExternalUrl(String url) {
        return isWebUrl(url) && !isInternalUrl(url);
    }

    /** The article id of an article link on the site, or -1. */
    public static int getArticleId(String url) {
        if (!isInternalUrl(url)) {
            return -1;
        }
        String path = Uri.parse(url.contains("://") ? url : "https://" + url).getPath();
        Matcher matcher = ARTICLE_PATH.matcher(path == null ? "" : path);
        if (matcher.matches()) {
            try {
                return Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    /** Article link in the form getArticleId reads, e.g. "https://www.portal.example/ala-ma-kota-n123.html". */
    public static String buildArticleUrl(int id, String title) {
        // Polish letters lose their diacritics ("Żółć" gives "zolc"); other characters become "-".
        String plain = title == null ? "" : Normalizer.normalize(title.replace('ł', 'l').replace('Ł', 'L'), Normalizer.Form.NFD);
        String slug = plain.replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
        return "https://" + ServerConfig.getMobileBaseUrl() + (slug.isEmpty() ? "" : slug + "-") + "n" + id + ".html";
    }

    public static String extractYoutubeId(String url) {
        if (url == null) {
            return null;
        }
        Matcher matcher = YOUTUBE_ID.matcher(url);
        return matcher.find() ? matcher.group(1) : null;
    }

    public static boolean isFacebookVideoUrl(String url) {
        return url != null && FACEBOOK_VIDEO.matcher(url.toLowerCase(Locale.ROOT)).find();
    }

    /** Intent for the configured service that the URL belongs to, or null. */
    public static Intent createServiceIntent(Activity activity, String url) {
        WebServicePOJO service = findServiceByUrl(activity, url);
        return service == null ? null : ServiceWebActivity.createIntent(activity, service, url);
    }

    /**
     * Intent for an article, a service page or (for any other web link) the in-app browser; other
     * schemes get a VIEW intent when some app handles it. Null when nothing can open the URL.
     */
    public static Intent createIntentForUrl(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return null;
        }
        int articleId = getArticleId(url);
        if (articleId >= 0) {
            Intent intent = new Intent(context, ArticleSingleActivity.class);
            intent.putExtra("articleId", articleId);
            return intent;
        }
        WebServicePOJO service = findServiceByUrl(context, url);
        if (service != null) {
            return ServiceWebActivity.createIntent(context, service, url);
        }
        if (isWebUrl(url)) {
            Intent intent = new Intent(context, CustomURLWebViewActivity.class);
            intent.putExtra("REQ_FORCED_URL", url);
            return intent;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        return intent.resolveActivity(context.getPackageManager()) != null ? intent : null;
    }

    /** Starts the intent, or opens the URL when there is none. */
    public static void openUrl(Activity activity, Intent intent, String url) {
        if (intent != null) {
            activity.startActivity(intent);
        } else {
            openLink(activity, url);
        }
    }

    /**
     * Opens the URL in the app's own screen for it; other web links open in a custom tab (or the
     * in-app browser), and other schemes in the app that handles them.
     */
    public static void openLink(Activity activity, String url) {
        if (activity == null || TextUtils.isEmpty(url)) {
            return;
        }
        if (activity instanceof PelbetroActivity) {
            String youtubeId = extractYoutubeId(url);
            if (youtubeId != null) {
                ((PelbetroActivity) activity).openYouTubePlayer(youtubeId);
                return;
            }
            if (isFacebookVideoUrl(url)) {
                ((PelbetroActivity) activity).openFacebookPlayer(url);
                return;
            }
        }
        if (getArticleId(url) >= 0 || findServiceByUrl(activity, url) != null) {
            activity.startActivity(createIntentForUrl(activity, url));
        } else if (isWebUrl(url)) {
            CustomURLWebViewActivity.openCustomTab(activity, url);
        } else {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
            }
        }
    }
}
