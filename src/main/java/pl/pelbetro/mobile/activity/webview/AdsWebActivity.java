/*
 * Web view for the ads service that adds its own menu actions and a JavaScript bridge. Pages call
 * `AndroidJSI.startPayment` to open `AdsPaymentWebActivity` for a result; when it returns, the
 * returned URL (if any) replaces `url` and the page reloads. The "add" menu item is shown only
 * while the current URL is one of the service's base URLs. Its visibility is refreshed on page
 * start, page finish and menu creation. The account, add and notes actions use the `AdsConfigPOJO`
 * restored from preferences, falling back to `AdsUpdateActivity` when that config is missing or
 * disabled.
 */
package pl.pelbetro.mobile.activity.webview;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.List;

import app.config.UrlRouter;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.activity.AdsUpdateActivity;
import pl.pelbetro.mobile.activity.PelbetroActivity;
import pl.pelbetro.mobile.model.pojo.AdsConfigPOJO;
import pl.pelbetro.mobile.model.pojo.WebServicePOJO;

public class AdsWebActivity extends ServiceWebActivity
{
	/**
	 * Request code that lets `onActivityResult` tell the payment result apart from other results,
	 * which go to the superclass.
	 */
	private static final int REQ_ADS_PAYMENT = 33;
	
	private MenuItem add;
	private AdsConfigPOJO nativeAdsConfig = null;
	
	/**
	 * `add` is null until the menu is built, so calls from page callbacks that arrive earlier do
	 * nothing. The match is an exact string comparison against the list, so a URL that differs
	 * only by a query or a trailing slash hides the item.
	 */
	private void resolveMenuItems(String url)
	{
		if(url == null || getShareMenuItem() == null || add == null)
			return;

		List<String> hide = getWebService().getBaseUrl();

		boolean contains = hide.contains(url);
		add.setVisible(contains);
	}
	
	private void startAdsPaymentActivity(String url, String postData) {
		Intent intent = new Intent(this, AdsPaymentWebActivity.class);
		intent.putExtra(AdsPaymentWebActivity.ARG_URL, url);
		intent.putExtra(AdsPaymentWebActivity.ARG_POST_DATA, postData);
		startActivityForResult(intent, REQ_ADS_PAYMENT);
	}
	
	@Override
	public void initArgs(Bundle savedInstanceState)
	{
		super.initArgs(savedInstanceState);
		
		// Only when the starter sets "resolve_task_root" to true does this record whether the
		// activity is its task's root.
		if((getIntent().getExtras() == null) || (!getIntent().getExtras().getBoolean("resolve_task_root", false)))
			return;
		
		PelbetroActivity.setStartedIndirectly(isTaskRoot());
	}
	
	@Override
	public HashMap<String, Object> initJSInterface()
	{
		HashMap<String, Object> interfaces = super.initJSInterface();
		
		// Registers the bridge under the name "AndroidJSI", which page scripts use to call
		// `startPayment`.
		interfaces.put("AndroidJSI", new AdsJSInterface());
		
		return interfaces;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For this request the page reloads whatever the outcome. A successful result with
		// `RESULT_URL` navigates there; a cancel reloads the current `url`.
		if (requestCode == REQ_ADS_PAYMENT) {
			if (resultCode == RESULT_OK) {
				if (data.getExtras() != null && data.getExtras().containsKey(AdsPaymentWebActivity.RESULT_URL)) {
					url = data.getExtras().getString(AdsPaymentWebActivity.RESULT_URL);
				}
			}
			loadPage();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The config is re-read every time the menu is created, so the menu handlers see the
		// latest preferences.
		nativeAdsConfig = AdsConfigPOJO.Companion.restoreFromPrefs(this);
		
		super.onCreateOptionsMenu(menu);
		
		add = menu.findItem(R.id.action_ads_add);
		MenuItem notes = menu.findItem(R.id.action_ads_notes);
		
		// The notes item is shown only when a notes URL exists, which is what lets the
		// `action_ads_notes` handler dereference the config.
		notes.setVisible(nativeAdsConfig != null && nativeAdsConfig.getAdsNotesUrl() != null);
		
		resolveMenuItems(url);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.action_ads_add:
			{
				// With an enabled config and a registered "ads" service, the add page opens in a
				// new service web view. Otherwise the native `AdsUpdateActivity` is used.
				if(nativeAdsConfig != null && nativeAdsConfig.isEnabled())
				{
					WebServicePOJO service = UrlRouter.getServiceByType(this, "ads");
					if(service != null)
					{
						Intent intent = ServiceWebActivity.createIntent(this, service, nativeAdsConfig.getAdsAddUrl());
						startActivity(intent);
						return true;
					}
				}
				
				Intent intent = new Intent(this, AdsUpdateActivity.class);
				startActivity(intent);
				return true;
			}
			case R.id.action_ads_account:
			{
				if(nativeAdsConfig != null && nativeAdsConfig.isEnabled())
				{
					url = nativeAdsConfig.getAdsAccountUrl();
					loadPage();
				} else
				{
					Intent intent = new Intent(this, AdsUpdateActivity.class);
					startActivity(intent);
				}
				return true;
			}
			case R.id.action_ads_notes:
			{
				url = nativeAdsConfig.getAdsNotesUrl();
				loadPage();
				return true;
			}
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPageFinished()
	{
		super.onPageFinished();
		
		resolveMenuItems(url);
	}
	
	@Override
	public void onPageStarted(WebView view, String docUrl)
	{
		super.onPageStarted(view, docUrl);
		
		resolveMenuItems(docUrl);
	}
	
	@Override
	public int getMenuResId()
	{
		return R.menu.ads_webview;
	}
	
	/**
	 * The private constructor means only this activity creates the bridge. `startPayment` runs on
	 * whichever thread the WebView uses for JavaScript calls.
	 */
	public class AdsJSInterface
	{
		private AdsJSInterface() {}

		@JavascriptInterface
		public void startPayment(String url, String postData)
		{
			startAdsPaymentActivity(url, postData);
		}
	}
	
}
