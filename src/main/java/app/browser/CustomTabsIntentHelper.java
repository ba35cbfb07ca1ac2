package app.browser;

import android.content.Context;
import android.content.Intent;

import pl.pelbetro.mobile.customtabs.KeepAliveService;

/**
 * Final touches on a custom tab's intent before it is launched.
 */
public class CustomTabsIntentHelper {

    private static final String EXTRA_CUSTOM_TABS_KEEP_ALIVE = "android.support.customtabs.extra.KEEP_ALIVE";

    /**
     * Hands the browser KeepAliveService to bind to, so the app's process stays alive while the
     * custom tab is in front.
     */
    public static void prepare(Context context, Intent intent) {
        Intent keepAliveIntent = new Intent().setClassName(context.getPackageName(), KeepAliveService.class.getCanonicalName());
        intent.putExtra(EXTRA_CUSTOM_TABS_KEEP_ALIVE, keepAliveIntent);
    }
}
