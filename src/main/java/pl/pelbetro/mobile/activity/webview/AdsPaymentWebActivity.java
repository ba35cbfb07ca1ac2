/*
 * Hosts a full-screen payment page in a WebView and reports back to the caller with an `Intent`
 * result. `init` reads the target URL and optional POST body from the starting intent, colours the
 * top bar by payment kind, and loads the page with POST or GET. `PaymentsWebViewClient` calls back
 * into the `WebviewClientListener` methods here. When navigation reaches the app's own web base
 * URL, `finish(String)` returns that URL with RESULT_OK; the cancel button returns
 * RESULT_CANCELED. WebView history is saved and restored with the instance state.
 */
package pl.pelbetro.mobile.activity.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.config.ServerConfig;
import app.util2.AppInfo;

import org.apache.http.util.EncodingUtils;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.webkit.PaymentsWebViewClient;
import pl.pelbetro.mobile.webkit.WebviewClientListener;

public class AdsPaymentWebActivity extends Activity implements WebviewClientListener
{
	public final static String	ARG_URL		= "ads_payment_url";
	public final static String	ARG_POST_DATA		= "ads_payment_data";
	/**
	 * Result extra key; it is only set on RESULT_OK, by `finish(String)`.
	 */
	public final static String	RESULT_URL	= "ads_payment_result_url";
	
	private WebView				webView;
	private ProgressBar			webProgressBar;
	
	/**
	 * The same colour tints both the top bar and the progress drawable, so the two always match.
	 */
	private void changeTopBarColor(boolean isTsiPay)
	{
		View topBar = findViewById(R.id.activity_ads_top_bar);
		ProgressBar progressBar = findViewById(R.id.activity_ads_payment_progressBar);
		
		int color;
		if(isTsiPay)
			color = ContextCompat.getColor(this, R.color.tsi_blue);
		else
			color = ContextCompat.getColor(this, R.color.dot_pay_color);
		
		topBar.setBackgroundColor(color);
		progressBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}
	
	/**
	 * `initLayoutVariables` must run first because `setClients` attaches to the `webView` field it
	 * assigns.
	 */
	private void init(Bundle savedInstanceState)
	{
		initLayoutVariables();
		setClients();
		
		// On recreation the page is not reloaded here; `onRestoreInstanceState` restores the
		// WebView's own saved state instead.
		if(savedInstanceState == null)
		{
			String url = null;
			String postData = null;
			
			Bundle extras = getIntent().getExtras();
			if(extras != null)
			{
				url = extras.getString(ARG_URL);
			}
			
			if(extras != null)
				postData = extras.getString(ARG_POST_DATA);
			
			// POST data being present is what picks the `dot_pay_color` branch; a plain URL load
			// uses `tsi_blue`.
			if(postData != null)
				changeTopBarColor(false);
			else
				changeTopBarColor(true);
			
			// With POST data the page is requested with the body as bytes via `postUrl`; otherwise
			// it is a plain GET of the same URL.
			if(postData != null)
				webView.postUrl(url, EncodingUtils.getBytes(postData, "BASE64"));
			else
				webView.loadUrl(url);
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initLayoutVariables()
	{
		webView = findViewById(R.id.activity_ads_payment_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webProgressBar = findViewById(R.id.activity_ads_payment_progressBar);
		
		// Cancelling sets RESULT_CANCELED with no result intent, so the caller gets no
		// `RESULT_URL`.
		findViewById(R.id.activity_ads_payment_cancel_button).setOnClickListener(v -> {
			setResult(Activity.RESULT_CANCELED);
			finish();
		});
	}
	
	private void setClients()
	{
		webView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
				super.onProgressChanged(view, newProgress);
				
				webProgressBar.setProgress(newProgress);
				// The bar is hidden at 100 and shown again below it, so each new navigation brings
				// it back.
				if(newProgress >= 100)
				{
					webProgressBar.setVisibility(View.GONE);
				}
				else
					webProgressBar.setVisibility(View.VISIBLE);
			}
		});
		
		webView.setWebViewClient(new PaymentsWebViewClient(this));
	}
	
	private void showErrorDialog(String message)
	{
		// Guards against showing a dialog on an activity that is already closing, since
		// `onReceivedError` can fire after `finish`.
		if(!isFinishing())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog);
			
			String dialogMessage = message == null ? getString(R.string.webview_error) : message;
			builder.setTitle(R.string.webview_error).setMessage(dialogMessage).setPositiveButton(R.string.webview_close, (dialog, which) -> {});
			
			builder.show();
		}
	}
	
	public void finish(String resultUrl)
	{
		Intent intent = new Intent();
		intent.putExtra(RESULT_URL, resultUrl);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		FirebaseCrashlytics.getInstance().setUserId(AppInfo.Companion.getOrCreate(this).getUniqueId());
		setContentView(R.layout.activity_ads_payment);
		init(savedInstanceState);
	}
	
	/**
	 * Back steps through the WebView's history first; the activity only closes when there is no
	 * earlier page.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onOverrideUrl(String url)
	{
		if(url.startsWith("https://" + ServerConfig.getWebBaseUrl()) || url.startsWith("http://" + ServerConfig.getWebBaseUrl()))
				finish(url);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Flushes cookies to persistent storage so that session cookies set during payment survive
		// pausing.
		CookieManager.getInstance().flush();
	}
	
	@Override
	public void onReceivedError(String description)
	{
		showErrorDialog(description);
	}
	
	@Override
	public boolean onReceivedSslError(int errorCode)
	{
		showErrorDialog(null);
		return true;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		webView.restoreState(savedInstanceState);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		CookieSyncManager.getInstance().stopSync();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
	}

	@Override
	public void onPageFinished() {

	}

	@Override
	public void onPageStarted(WebView view, String url) {

	}
}
