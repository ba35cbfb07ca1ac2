/*
 * Hosts one configured web service in the shared web view screen. A WebServicePOJO arrives as a
 * parcelable intent extra or from saved state. It supplies the start URL, the title and the
 * tracking name, and updateClients passes it to the web view client. The static factories pick a
 * subclass by service type, and the service's regex lists decide, per URL, whether sharing is
 * offered, whether pull-to-refresh is on and whether Up acts as Back. When config is refreshed,
 * the service is looked up again by type, and the activity closes if that type is gone.
 */
package pl.pelbetro.mobile.activity.webview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import java.util.regex.Pattern;

import app.config.UrlRouter;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.activity.VideoActivity;
import pl.pelbetro.mobile.activity.WebViewActivity;
import pl.pelbetro.mobile.model.pojo.ConfigPOJO;
import pl.pelbetro.mobile.model.pojo.PushMessagePOJO;
import pl.pelbetro.mobile.model.pojo.WebServicePOJO;

public class ServiceWebActivity extends WebViewActivity {
	
	/**
	 * Service being shown. It is read from intent extras in onCreate, replaced by saved state when
	 * present, swapped in onConfigResponse, and written back in onSaveInstanceState, always under
	 * WebServicePOJO's simple class name as the key.
	 */
	private WebServicePOJO webServicePOJO;
	
	/**
	 * Set in onPageStarted and cleared in onPageFinished. A finish that follows a start skips
	 * re-resolving, since the start already did it; a finish with no start still resolves.
	 */
	public boolean pageIsLoading = false;

	/**
	 * The service is stored under WebServicePOJO's simple class name, which is the key onCreate
	 * reads back. The forced URL extra is added only when it is non-null.
	 */
	public static Intent createIntent(Context context, WebServicePOJO service, String forcedUrl) {
		Intent intent = new Intent(context, getActivityClassForService(service));
		
		intent.putExtra(WebServicePOJO.class.getSimpleName(), service);
		
		if (forcedUrl != null) {
			intent.putExtra("REQ_FORCED_URL", forcedUrl);
		}
		
		return intent;
	}
	
	/**
	 * Always writes the flag, even when false, so the hasExtra check in onCreate passes and the
	 * flag overrides ignoreOpenArticle.
	 */
	public static Intent createIntent(Context context, WebServicePOJO service, String forcedUrl, boolean ignoreOpenArticle) {
		Intent intent = new Intent(context, getActivityClassForService(service));

		intent.putExtra(WebServicePOJO.class.getSimpleName(), service);

		if (forcedUrl != null) {
			intent.putExtra("REQ_FORCED_URL", forcedUrl);
		}

		intent.putExtra("IGNORE_OPEN_ARTICLE", ignoreOpenArticle);

		return intent;
	}
	
	public static Intent createIntent(Context context, String type) {
		return createIntent(context, type, null);
	}

	/**
	 * Returns null when UrlRouter has no service of that type, so callers must check the result
	 * before starting it.
	 */
	public static Intent createIntent(Context context, String type, String forcedUrl) {
		WebServicePOJO webService = UrlRouter.getServiceByType(context, type);
		
		if (webService == null) {
			return null;
		}
		
		return createIntent(context, webService, forcedUrl);
	}
	
	/**
	 * Unknown types fall back to this class. For example, a service of type "report" opens
	 * TrafficWebActivity. The service must be non-null because its type is switched on.
	 */
	public static Class getActivityClassForService(WebServicePOJO service) {
		switch (service.getType()) {
			case "search":
				return pl.pelbetro.mobile.activity.webview.SearchResultActivity.class;

			case "report":
				return TrafficWebActivity.class;

			case "ads":
				return AdsWebActivity.class;
				
			case "opinions":
				return OpinionsWebActivity.class;
				
			case "sport":
				return SportWebActivity.class;

			case "events":
				return EventsWebActivity.class;

			default:
				return ServiceWebActivity.class;
		}
	}

	@Override
	public void buildUrl() {
		if (webServicePOJO != null) {
			url = webServicePOJO.getPrimaryBaseUrl();
		}
	}
	
	@Override
	public String getActionBarTitle() {
		PushMessagePOJO pushMessagePOJO = getPushMessagePOJO();
		
		// A push message with a non-negative id and show set to false overrides the title.
		// Otherwise the service's full name is used, or the app name when no service is set.
		if (pushMessagePOJO != null && pushMessagePOJO.getPushId() >= 0) {
			if (! pushMessagePOJO.getShow()) {
				return getString(R.string.title_activity_fcm_show_false);
			}
		}

		if (webServicePOJO == null) {
			return getString(R.string.app_name);
		} else {
			return webServicePOJO.getFullname();
		}
	}

	@Override
	public String getScreenName(Object arg) {
		return ServiceWebActivity.class.getSimpleName() + " web service: " + webServicePOJO.getFullname();
	}

	/*
	 * GETTERS
	 */

	public WebServicePOJO getWebService() {
		return webServicePOJO;
	}

	@Override
	public void initWebView() {
		super.initWebView();
		
		getNestedWebView().getSettings().setGeolocationEnabled(true);
		getNestedWebView().getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		getNestedWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);
	}

	public boolean isSingleItemUrl(String targetUrl) {
		// True when any single-item regex is found anywhere in the URL, since find is used rather
		// than a full match. Returns false when the list is null or empty.
		if (getWebService().getSingleItem() != null) {
			for (String pattern : getWebService().getSingleItem()) {
				if (Pattern.compile(pattern).matcher(targetUrl).find()) {
					return true;
				}
			}			
		}
		
		return false;
	}
	
	@Override
	public void onConfigResponse(ConfigPOJO config) {
		// A fresh config reloads the service by type, so changed URLs or patterns take effect. If
		// the type no longer exists, the activity finishes and nothing is loaded.
		if (config != null && webServicePOJO != null) {
			// Use new webservice
			WebServicePOJO newWebServicePOJO = UrlRouter.getServiceByType(this, webServicePOJO.getType());

			if (newWebServicePOJO != null) {
				webServicePOJO = newWebServicePOJO;
			} else {
				finish();
				return;
			}
		}

		if (isFinishing()) {
			return;
		}

		// A url that is already set is kept; only a missing one is built from the service's base
		// URL.
		if (url == null) {
			buildUrl();
		}

		loadPage();
		resolveActionBarTitle();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (getIntent().getExtras() != null) {
			webServicePOJO = getIntent().getExtras().getParcelable(WebServicePOJO.class.getSimpleName());
		}

		if (getIntent().hasExtra("IGNORE_OPEN_ARTICLE")) {
			ignoreOpenArticle = getIntent().getBooleanExtra("IGNORE_OPEN_ARTICLE", false);
		}

		// Saved state takes precedence over the intent extra, so a recreated activity keeps a
		// service that onConfigResponse swapped in.
		if (savedInstanceState != null && savedInstanceState.containsKey(WebServicePOJO.class.getSimpleName())) {
			webServicePOJO = savedInstanceState.getParcelable(WebServicePOJO.class.getSimpleName());
		}

		super.onCreate(savedInstanceState);
		
		// With no service the activity closes at once. Otherwise the screen view is tracked using
		// the web view's current URL.
		if (webServicePOJO != null) {
			getGATrackingInterface().trackScreen(this, getScreenName(getNestedWebView().getUrl()), null);
		} else {
			finish();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		
		// The share item exists only after the menu is created, so its visibility is resolved
		// again here for the current url.
		resolveShareVisibility(url);
		
		return result;
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The intent is replaced before init(null) so that re-initialisation reads the new extras
		// instead of the launch intent's.
		setIntent(intent);
		init(null);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up behaves like Back only on single-item pages; on other pages the parent
				// handles it.
				if (isSingleItemUrl(url)) {
					trackOnHomePressed();
					onBackPressed();
					
					return true;
				}
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onOverrideUrl(String stringUrl) {
		// A link to the same service loads in place by replacing url. A link to another or unknown
		// service goes to the parent handler, and the equals call means a null result never
		// matches.
		WebServicePOJO serviceInUrl = UrlRouter.findServiceByUrl(this, stringUrl);
		WebServicePOJO currentService = getWebService();
		
		if (currentService != null && currentService.equals(serviceInUrl)) {
			url = stringUrl;
			loadPage();
		} else {
			super.onOverrideUrl(stringUrl);
		}		
	}
	
	@Override
	public void onPageFinished() {
		super.onPageFinished();

		// Skipped when onPageStarted already resolved the menu state for this load.
		if (!pageIsLoading) {
			resolveShareVisibility(url);
			resolvePullToRefreshEnabled(url);
		}

		pageIsLoading = false;
	}
	
	@Override
	public void onPageStarted(WebView view, String url) {
		super.onPageStarted(view, url);
		
		resolveShareVisibility(url);
		resolvePullToRefreshEnabled(url);

		pageIsLoading = true;
	}
		
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// The service is restored before the parent restores its own state.
		if (savedInstanceState != null && savedInstanceState.containsKey(WebServicePOJO.class.getSimpleName())) {
			webServicePOJO = savedInstanceState.getParcelable(WebServicePOJO.class.getSimpleName());	
		}
		
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Written after the parent's state, so that onCreate and onRestoreInstanceState can
		// recover the service.
		savedInstanceState.putParcelable(WebServicePOJO.class.getSimpleName(), webServicePOJO);
	}
		
	public void resolvePullToRefreshEnabled(String url) {
		if (isFinishing()) {
			return;
		}

		if (getWebService() != null && url != null) {
			// Enabled by default, and switched off by the first exclusion regex found in the URL.
			// Nothing changes when there is no service or no URL.
			boolean ptrEnabled = true;

			if (getWebService().getPtrExcluded() != null) {
				for (String pattern : getWebService().getPtrExcluded()) {
					if (Pattern.compile(pattern).matcher(url).find()) {
						ptrEnabled = false;
						break;
					}
				}
			}

			getSwipeRefreshLayout().setEnabled(ptrEnabled);
		}
	}
		
	public void resolveShareVisibility(String url) {
		if (isFinishing()) {
			return;
		}
		
		if (getShareMenuItem() != null) {
			if (getWebService() != null && url != null) {
				// External URLs are never shareable, and internal ones can still be excluded by
				// the service's regexes. Nothing changes when the share item, the service or the
				// URL is missing.
				boolean shareable = !UrlRouter.isExternalUrl(url);
				
				if (getWebService().getShareExcluded() != null) {
					for (String pattern : getWebService().getShareExcluded()) {
						if (Pattern.compile(pattern).matcher(url).find()) {
							shareable = false;
							break;
						}
					}
				}
				
				getShareMenuItem().setVisible(shareable);
			}
		}
	}
	
	@Override
	public void trackOnHomePressed() {
		VideoActivity.handleHomePressed(this);
		getGATrackingInterface().trackToolbarIconPressed(getScreenName(getNestedWebView().getUrl()), true);		
	}

	@Override
	public void updateClients() {
		super.updateClients();
		
		// Passes the current service to the custom web view client; this step is skipped when none
		// is set.
		if (webServicePOJO != null) {
			getCustomWebViewClient().setWebService(webServicePOJO);
		}
	}
}
