/*
 * Extends the service screen for the traffic report service. It builds report URLs from the
 * service's base URL: a scroll-to anchor for a push, a single report page, or the users' reports
 * list. It opens the alert form and switches to the users' reports list when the form returns
 * success. It offers pinning a report widget where the platform and device checks allow it; a pin
 * request sets a flag that onResume uses to offer a rating dialog once a widget exists. After the
 * menu is prepared, onboarding dialogs are posted one after the other.
 */
package pl.pelbetro.mobile.activity.webview;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.preference.PreferenceManager;

import java.util.Locale;

import app.onboarding.ReportAlertOnboarding;
import app.onboarding.ReportWidgetOnboarding;
import app.util2.RateUsDialogs;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.activity.AlertActivity;
import pl.pelbetro.mobile.appwidget.ReportAppWidgetProvider;
import pl.pelbetro.mobile.model.pojo.PushMessagePOJO;

public class TrafficWebActivity extends ServiceWebActivity {
	
	/**
	 * The alert screen must return this result code to trigger the reload. REQ_ALERT_FROM_REPORT
	 * is the matching request code.
	 */
	public static final int RESULT_ALERT_SENT = 4791;
	private static final int REQ_ALERT_FROM_REPORT = 4790;
	private static final String EXTRA_SHOW_SINLE_REPORT_ID = "show_single_report_id";
	private static final String EXTRA_SHOW_USERS_REPORTS = "users_reports";

	/**
	 * Holds a count of pin requests. increaseReportWidgetPinDialogShownCount increments it and
	 * canShowReportWidgetPinDialog reads it.
	 */
	private static final String PREF_KEY_REPORT_WIDGET_PIN_DIALOG_SHOWN_COUNT = "can_show_report_widget_pin_dialog";

	/**
	 * A value of -1 means no single report is requested. initArgs fills it from the intent extras.
	 */
	private int showSingleReportId = -1;
	/**
	 * Set when a pin request is sent, and cleared by the next onResume.
	 */
	private boolean pinWidgetRequested = false;

	/**
	 * Plain concatenation, so the base URL must already end with the right separator. For example,
	 * base "B/" and id 12 give "B/#report12"; the single-report form gives "B/raport-rt12.html".
	 */
	public static String prepareScrollToLink(String baseUrl, int reportId) {
		return baseUrl.concat("#report" + reportId);
	}

	public static String prepareShowSingleReportLink(String baseUrl, int reportId) {
		return baseUrl.concat("raport-rt" + reportId + ".html");
	}

	public static String prepareUsersReportsLink(String baseUrl) {
		return baseUrl.concat("zgloszenia_czytelnikow");
	}

	@TargetApi(Build.VERSION_CODES.O)
	public static boolean canShowReportWidgetPinDialog(Context context) {
		String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.getDefault());

		if (manufacturer.contains("lg") && Build.VERSION.SDK_INT <= 27) {
			PackageManager packageManager = context.getPackageManager();
			Intent mainIntent = new Intent(Intent.ACTION_MAIN);
			mainIntent.addCategory(Intent.CATEGORY_HOME);
			ResolveInfo ri = packageManager.resolveActivity(mainIntent, PackageManager.MATCH_DEFAULT_ONLY);
			String launcherPackage = ri == null ? "" : ri.activityInfo.packageName;

			if (launcherPackage.contains("com.lge.launcher3")) {
				return false;
			}
		} else if (manufacturer.contains("xiaomi")) {
			int showCount = PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_KEY_REPORT_WIDGET_PIN_DIALOG_SHOWN_COUNT, 0);

			if (showCount > 0) {
				return false;
			}
		} else if (manufacturer.contains("google") && Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
			return false;
		}

		return true;
	}

	@TargetApi(Build.VERSION_CODES.O)
	public static void increaseReportWidgetPinDialogShownCount(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int showCount = preferences.getInt(PREF_KEY_REPORT_WIDGET_PIN_DIALOG_SHOWN_COUNT, 0);

		preferences.edit().putInt(PREF_KEY_REPORT_WIDGET_PIN_DIALOG_SHOWN_COUNT, showCount + 1).apply();
	}

	@Override
	public void buildUrl() {
		super.buildUrl();

		PushMessagePOJO pushMessagePOJO = getPushMessagePOJO();

		// Report with push message
		if (pushMessagePOJO != null && pushMessagePOJO.getTypeId() >= 0) {
			url = prepareScrollToLink(getWebService().getPrimaryBaseUrl(), pushMessagePOJO.getTypeId());

			// Show single report
		} else if (showSingleReportId >= 0) {
			url = prepareShowSingleReportLink(getWebService().getPrimaryBaseUrl(), showSingleReportId);

			// Show users reports
		} else if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_SHOW_USERS_REPORTS, false)) {
			// The extra is removed so that a later rebuild does not jump back to the users'
			// reports list.
			getIntent().removeExtra(EXTRA_SHOW_USERS_REPORTS);
			url = prepareUsersReportsLink(getWebService().getPrimaryBaseUrl());
		}
	}

	@Override
	public void initArgs(Bundle savedInstanceState) {
		super.initArgs(savedInstanceState);
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			// Keeps -1 when the extra is absent.
			showSingleReportId = extras.getInt(EXTRA_SHOW_SINLE_REPORT_ID, showSingleReportId);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_ALERT_FROM_REPORT && resultCode == TrafficWebActivity.RESULT_ALERT_SENT) {
			// Redirect to users reports and reload page
			url = prepareUsersReportsLink(getWebService().getPrimaryBaseUrl());
			loadPage();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Hides the soft keyboard on configuration changes that reach this activity.
		hideKeyboard();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuItem addWidgetMenu = menu.findItem(R.id.action_add_widget_report);

		if (addWidgetMenu != null) {
			boolean isAddWidgetSupported = false;
			// Pinning needs API 26 or later; below that level the item stays hidden.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
				isAddWidgetSupported = canShowReportWidgetPinDialog(this) && appWidgetManager != null && appWidgetManager.isRequestPinAppWidgetSupported();
			}

			addWidgetMenu.setVisible(isAddWidgetSupported);
		}

		// Returns true regardless of the parent's result.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_alert: {
				startActivityForResult(new Intent(this, AlertActivity.class), REQ_ALERT_FROM_REPORT);
				return true;
			}

			case R.id.action_add_widget_report: {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

					if (appWidgetManager != null && appWidgetManager.isRequestPinAppWidgetSupported()) {
						// After the request, the count goes up and the item is hidden if the
						// device check now fails. On the count-limited device the item therefore
						// disappears after the first request. Control then falls through to the
						// parent handler.
						appWidgetManager.requestPinAppWidget(new ComponentName(this, ReportAppWidgetProvider.class), null, null);
						increaseReportWidgetPinDialogShownCount(this);
						pinWidgetRequested = true;

						if (!canShowReportWidgetPinDialog(this)) {
							item.setVisible(false);
						}
					}
				}
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		PushMessagePOJO pushMessagePOJO = getPushMessagePOJO();
		// The alert item is hidden only when a push message says not to show.
		menu.findItem(R.id.action_alert).setVisible(pushMessagePOJO == null || pushMessagePOJO.getShow());

		// Onboarding runs after the current message via post. The widget onboarding is posted only
		// if the alert onboarding showed no dialog, and each step stops if the activity is
		// closing.
		getContainer().post(() -> {
			if (isFinishing()) {
				return;
			}

			boolean dialogShown = ReportAlertOnboarding.show(TrafficWebActivity.this);

			// Do not show the widget onboarding when the alert onboarding was shown
			if (dialogShown) {
				return;
			}

			getContainer().post(() -> {
				if (isFinishing()) {
					return;
				}

				ReportWidgetOnboarding.show(TrafficWebActivity.this);
			});
		});

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (pinWidgetRequested) {
			// Shows the rating dialog only if a report widget now exists and RateUsDialogs allows
			// it. The flag is reset either way, so each pin request is checked once.
			if (ReportAppWidgetProvider.getWidgetIds(this).length > 0 && RateUsDialogs.shouldShowRateUs(this)) {
				RateUsDialogs.buildRateUsDialog(this, null, RateUsDialogs.RateUsReason.REPORT_WIDGET_ADDED);
			}

			pinWidgetRequested = false;
		}
	}

	@Override
	public int getMenuResId() {
		return R.menu.traffic;
	}
}
