package app.browser;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsService;

import java.util.List;

/**
 * Finds the browser that custom tabs open in.
 */
public class BrowserHelper {

    /**
     * @return the default browser's package when it supports custom tabs, else the first installed
     * browser that does, or null when none does
     */
    public static String getPreferredBrowserPackage(Activity activity) {
        PackageManager packageManager = activity.getPackageManager();
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com"));
        viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);

        ResolveInfo defaultInfo = packageManager.resolveActivity(viewIntent, PackageManager.MATCH_DEFAULT_ONLY);
        String defaultPackage = defaultInfo == null || defaultInfo.activityInfo == null ? null : defaultInfo.activityInfo.packageName;
        if (defaultPackage != null && supportsCustomTabs(packageManager, defaultPackage)) {
            return defaultPackage;
        }

        List<ResolveInfo> browsers = packageManager.queryIntentActivities(viewIntent, 0);
        for (ResolveInfo info : browsers) {
            if (info.activityInfo != null && supportsCustomTabs(packageManager, info.activityInfo.packageName)) {
                return info.activityInfo.packageName;
            }
        }
        return null;
    }

    private static boolean supportsCustomTabs(PackageManager packageManager, String packageName) {
        Intent serviceIntent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        serviceIntent.setPackage(packageName);
        return packageManager.resolveService(serviceIntent, 0) != null;
    }
}
