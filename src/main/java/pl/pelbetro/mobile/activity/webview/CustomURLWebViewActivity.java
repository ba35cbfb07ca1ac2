/*
 * Opens arbitrary URLs, preferably in a branded Custom Tab, with this activity as an in-app
 * WebView alternative. `getCustomTabIntent` builds the tab with matching animations, colours, a
 * share item and a "copy link" entry backed by a broadcast. `openCustomTab` hands the tab and the
 * URL to `ExternalLinkOpener`, along with a callback that starts this activity with the URL in
 * `REQ_FORCED_URL`. In-WebView mode disables pull-to-refresh, tracking, screen reporting and all
 * JavaScript bridges. It loads internal links in place.
 */
package pl.pelbetro.mobile.activity.webview;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;

import java.util.HashMap;

import app.browser.CustomTabsIntentHelper;
import app.config.UrlRouter;
import app.util2.ExternalLinkOpener;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.activity.WebViewActivity;
import pl.pelbetro.mobile.integration.broadcastreceiver.CopyLinkBroadcastReceiver;

public class CustomURLWebViewActivity extends WebViewActivity
{
	/**
	 * The URL travels as the "REQ_FORCED_URL" extra.
	 */
	private static Intent createIntent(Context context, String url)
	{
		Intent intent = new Intent(context, CustomURLWebViewActivity.class);
		intent.putExtra("REQ_FORCED_URL", url);
		return intent;
	}

	public static CustomTabsIntent getCustomTabIntent(Context ctx, String url)
	{
		CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

		int animEnter = R.anim.fade_in_move_from_bottom;
		int animExit  = R.anim.fade_out_move_to_bottom;

		// The same pair is passed for start and exit, so the tab slides in from the bottom and
		// back out the same way.
		builder.setStartAnimations(ctx, animEnter, animExit);
		builder.setExitAnimations(ctx, animEnter, animExit);
		builder.addDefaultShareMenuItem();
		builder.setToolbarColor(ContextCompat.getColor(ctx, R.color.tsi_blue));
		builder.setSecondaryToolbarColor(ContextCompat.getColor(ctx, R.color.tsi_blue_dark));
		builder.enableUrlBarHiding();

		// menu entry that copies the link through a broadcast
		Intent	intent = new Intent(ctx, CopyLinkBroadcastReceiver.class);
		intent.setData(Uri.parse(url));
		// Request code 0 is shared, but the URL is the intent data, so each URL gets its own
		// PendingIntent. FLAG_UPDATE_CURRENT refreshes an existing one for the same URL.
		// FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		builder.addMenuItem(ctx.getString(R.string.copy_link), pendingIntent);

		CustomTabsIntent customTabsIntent = builder.build();
		CustomTabsIntentHelper.prepare(ctx, customTabsIntent.intent);

		return customTabsIntent;
	}

	@Override
	public boolean eventTrackingEnabled()
	{
		return false;
	}

	@Override
	public String getActionBarTitle()
	{
		return getString(R.string.app_name);
	}

	@Override
	public String getUserAgentForWebView()
	{
		return WebSettings.getDefaultUserAgent(this);
	}

	@Override
	public HashMap<String, Object> initJSInterface()
	{
		// Returns an empty map without calling super, so pages shown here get no JavaScript
		// interfaces.
		return new HashMap<>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Turns the spinner off before disabling the layout so no refresh indicator remains
		// visible.
		getSwipeRefreshLayout().setRefreshing(false);
		getSwipeRefreshLayout().setEnabled(false);
	}
	
	@Override
	public void onOverrideUrl(String docUrl)
	{
		// Internal URLs replace `url` and load inside this WebView. Everything else falls through
		// to the superclass handling.
		if(UrlRouter.isInternalUrl(docUrl))
		{
			url = docUrl;
			loadPage();
			return;
		}
		
		super.onOverrideUrl(docUrl);
	}

	@Override
	public boolean reportScreen()
	{
		return true;
	}

	@Override
	public void reportScreen(String screenName) {}

	@Override
	public void buildUrl() {}

	public static void openCustomTab(final Activity activity, final String url)
	{
		CustomTabsIntent customTabsIntent = getCustomTabIntent(activity, url);

		openCustomTab(customTabsIntent, activity, url);
	}

	public static void openCustomTab(final CustomTabsIntent customTabsIntent, final Activity activity, final String url)
	{
		// The lambda opens this activity with the same URL; `ExternalLinkOpener` decides when it
		// is used.
		ExternalLinkOpener.openLink(
			activity,
			customTabsIntent,
			Uri.parse(url),
			(linkActivity, uri) -> linkActivity.startActivity(CustomURLWebViewActivity.createIntent(linkActivity, url))
		);
	}
}
