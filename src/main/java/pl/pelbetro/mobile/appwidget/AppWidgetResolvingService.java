/*
 * Turns report-widget taps and widget removal into app actions, working off the main thread.
 * onHandleWork matches the intent action and does one of four things: it opens the splash or alert
 * screen in a fresh task, broadcasts a forced update back to ReportAppWidgetProvider, or rewrites
 * the stored widget id list after a deletion. Each branch that acts also records an analytics
 * event through the application, which is cast to EventTracker. stopSelf runs after whichever
 * branch was taken.
 */
package pl.pelbetro.mobile.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import app.config.UrlRouter;
import app.analytics.tracking.EventTracker;
import app.analytics.tracking.EventTracker.ListAction;

import pl.pelbetro.mobile.PelbetroApplication;
import pl.pelbetro.mobile.activity.AlertActivity;
import pl.pelbetro.mobile.activity.SplashscreenActivity;
import pl.pelbetro.mobile.model.pojo.WebServicePOJO;

public class AppWidgetResolvingService extends JobIntentService {
	@Override
	public void onHandleWork(Intent intent) {
		// The application object must be a PelbetroApplication, or this cast throws
		// ClassCastException before any action is handled.
		EventTracker app = (PelbetroApplication) getApplication();

		if ("pl.pelbetro.mobile.appwidget.ReportAppWidgetProvider.OPEN_SINGLE_REPORT".equals(intent.getAction())) {
			if (intent.hasExtra("REQ_FORCED_URL")) {
				String forcedUrl = intent.getStringExtra("REQ_FORCED_URL");

				// The value "open_alert_workaround" in the forced URL sends a list-item tap to the
				// alert screen instead of opening a URL, so openAlert is told the tap came from
				// the list.
				if ("open_alert_workaround".equals(forcedUrl)) {
					openAlert(app, true);
					return;
				} else {
					Intent i = new Intent(this, SplashscreenActivity.class);
					// Using the current time as the action gives each launch intent its own action
					// string.
					i.setAction(Long.toString(System.currentTimeMillis()));
					i.putExtra("REQ_FORCED_URL", forcedUrl);
					// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service
					// context. Together with CLEAR_TASK, it starts the splash screen as the root
					// of a fresh task.
					i.addFlags(
						Intent.FLAG_ACTIVITY_SINGLE_TOP |
							Intent.FLAG_ACTIVITY_NEW_TASK |
							Intent.FLAG_ACTIVITY_CLEAR_TOP |
							Intent.FLAG_ACTIVITY_CLEAR_TASK);
					app.trackReportWidgetItemPicked(forcedUrl);
					startActivity(i);
				}
			}
		} else if ("pl.pelbetro.mobile.appwidget.ReportAppWidgetProvider.REFRESH_REPORT".equals(intent.getAction())) {
			// A refresh tap is turned into a RUN_FORCED_UPDATE broadcast. The provider handles
			// that broadcast by redrawing immediately and enqueuing a fetch.
			Log.d("AppWidgetProvider", "Action performed -> " + intent.getAction());

			Intent i = new Intent(this, ReportAppWidgetProvider.class);
			i.setAction("pl.pelbetro.mobile.appwidget.ReportAppWidgetProvider.RUN_FORCED_UPDATE");
			app.trackReportWidgetAction(ListAction.REFRESH_LIST);
			sendBroadcast(i);
		} else if ("pl.pelbetro.mobile.appwidget.ReportAppWidgetProvider.OPEN_ALERT".equals(intent.getAction())) {
			openAlert(app, false);
		} else if ("pl.pelbetro.mobile.appwidget.ReportAppWidgetProvider.OPEN_APP".equals(intent.getAction())) {
			// If no service of type "report" is found, nothing is launched or tracked.
			WebServicePOJO service = UrlRouter.getServiceByType(this, "report");
			if (service != null) {
				Intent i = new Intent(this, SplashscreenActivity.class);
				i.setAction(Long.toString(System.currentTimeMillis()));
				i.putExtra("REQ_FORCED_URL", service.getPrimaryBaseUrl());
				i.addFlags(
					Intent.FLAG_ACTIVITY_SINGLE_TOP |
						Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_CLEAR_TASK);
				app.trackReportWidgetAction(ListAction.OPEN_REPORT_LIST);
				startActivity(i);
			}
		} else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())) {
			// The stored id list is rewritten from the ids the AppWidgetManager still reports.
			// ReportAppWidgetService.syncWidgetIds later compares against this reduced set, so the
			// removal is not mistaken for an added widget.
			ReportAppWidgetService.saveWidgetIdArray(this, ReportAppWidgetProvider.getWidgetIds(this));
			app.trackReportWidgetRemoved();
		}

		stopSelf();
	}

	/**
	 * Launches the alert screen the same way as the splash screen. The tracked event tells a
	 * list-item tap apart from a tap on the alert icon.
	 */
	public final void openAlert(EventTracker app, boolean clickedFromList) {
		Intent i = new Intent(this, AlertActivity.class);
		i.setAction(Long.toString(System.currentTimeMillis()));
		i.addFlags(
			Intent.FLAG_ACTIVITY_SINGLE_TOP |
				Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_CLEAR_TASK);
		app.trackReportWidgetAction(clickedFromList ? ListAction.OPEN_ALERT_USING_LIST_ITEM : ListAction.OPEN_ALERT_USING_ICON);
		startActivity(i);
	}
}
