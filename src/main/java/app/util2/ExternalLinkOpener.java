package app.util2;

import android.app.Activity;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import app.browser.BrowserHelper;

public class ExternalLinkOpener {

    public interface FallbackCallback {
        void onFallback(Activity activity, Uri uri);
    }

    public static void openLink(Activity activity, CustomTabsIntent intent, Uri uri, FallbackCallback fallback) {
        // Get preferred browser package
        String packageName = BrowserHelper.getPreferredBrowserPackage(activity);
        if (packageName == null) {
            if (fallback != null) {
                fallback.onFallback(activity, uri);
            }
        }
        else {
            // preferred browser
            intent.intent.setPackage(packageName);
            intent.launchUrl(activity, uri);
        }
    }
}
