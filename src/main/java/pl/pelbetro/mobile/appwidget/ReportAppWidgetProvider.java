/*
 * Runs the report list widget: it reacts to system and custom broadcasts, draws RemoteViews whose
 * list is fed by ReportRemoteViewsService, and keeps a repeating AlarmManager alarm that re-sends
 * RUN_UPDATE. RUN_UPDATE and APPWIDGET_UPDATE enqueue a unique ReportAppWidgetWorker job. An
 * UPDATE broadcast, carrying net_err_flag and FLAG_FORCED_UPDATE, redraws every widget from the
 * rows cached in ReportDAO. Each redraw cancels the alarm and sets it again, with a delay chosen
 * by hour of day and error state. Widget taps come back here as broadcasts and are passed to
 * AppWidgetResolvingWorker as unique work named after the action.
 */
package pl.pelbetro.mobile.appwidget;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import app.util2.ConnectivityHelper;
import app.util2.ToastHelper;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.model.db.dao.ReportDAO;
import pl.pelbetro.mobile.model.pojo.ReportBannerPOJO;

public class ReportAppWidgetProvider extends AppWidgetProvider {
	/**
	 * Created without an explicit looper, so it posts to the looper of the thread that builds the
	 * provider. It is used only for the delayed RUN_UPDATE broadcast in startTimer and is cleared
	 * in startTimer and onDisabled.
	 */
	public final Handler handler;

	public ReportAppWidgetProvider() {
		handler = new Handler();
	}

	/**
	 * Returns an empty array instead of null when there is no manager or no id array, so callers
	 * can check length and loop without null checks.
	 */
	public static int[] getWidgetIdsFor(AppWidgetManager appWidgetManager, Context context) {
		if (appWidgetManager == null) return new int[0];
		int[] ai = appWidgetManager.getAppWidgetIds(
			new ComponentName(context.getPackageName(), ReportAppWidgetProvider.class.getName()));
		return ai == null ? new int[0] : ai;
	}

	public static int[] getWidgetIds(Context context) {
		return getWidgetIdsFor(AppWidgetManager.getInstance(context), context);
	}

	public static void updateWidgets(Context context, boolean force) { enqueueUpdate(context, force); }

	private void sendRunUpdate(final Context context) {
		context.sendBroadcast(createUpdateIntent(context));
	}

	/**
	 * Does nothing when no widget is placed. Without force, it also skips when the newest cached
	 * row is under an hour old. That newest time is only computed when exactly 10 rows are cached;
	 * with fewer rows lastUpdated stays 0, the age looks huge, and work is enqueued. Example: 10
	 * rows, newest 20 minutes old, gives 1,200,000 ms against a limit of 3,600,000, so it returns.
	 */
	public static void enqueueUpdate(Context context, boolean force) {
		if (getWidgetIds(context).length == 0) return;
		if (!force) {
			ArrayList<ReportBannerPOJO> list = ReportDAO.getListForWidget(context.getContentResolver());
			long lastUpdated = 0L;
			if (list != null && list.size() == 10) {
				for (ReportBannerPOJO item : list) {
					lastUpdated = Math.max(lastUpdated, item.getLastUpdated());
				}
			}
			if (System.currentTimeMillis() - lastUpdated < 60L * 60L * 1000L) {
				return;
			}
		}

		// The intent only supplies the action string, which serves as both the work name and the
		// request argument. With KEEP, a job already queued or running under that name is left
		// alone and this request is dropped.
		Intent i = new Intent(context, ReportAppWidgetService.class);
		i.setAction("pl.pelbetro.mobile.appwidget.ReportAppWidgetProvider.RUN_UPDATE");
		OneTimeWorkRequest request = ReportAppWidgetWorker.Companion.createUpdateRequest(i.getAction());
		WorkManager.getInstance(context).enqueueUniqueWork(i.getAction(), ExistingWorkPolicy.KEEP, request);
	}

	/**
	 * All action PendingIntents use request code 0 and differ only by action, so each action gets
	 * its own PendingIntent. FLAG_CANCEL_CURRENT replaces an earlier one with the same action.
	 * FLAG_MUTABLE lets the list's fill-in intents add extras such as REQ_FORCED_URL to the
	 * template.
	 */
	public final PendingIntent getActionPendingIntent(Context context, String action) {
		Intent i = new Intent(context, ReportAppWidgetProvider.class);
		i.setAction(action);
		return PendingIntent.getBroadcast(context, 0, i,
			PendingIntent.FLAG_MUTABLE |
				PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * Builds the same explicit RUN_UPDATE intent on every call. Because of this, the alarm set in
	 * startTimer and the cancel in cancelTimer match the same PendingIntent.
	 */
	public final Intent createUpdateIntent(Context context) {
		Intent i = new Intent("pl.pelbetro.mobile.appwidget.ReportAppWidgetProvider.RUN_UPDATE");
		i.setClass(context, ReportAppWidgetProvider.class);
		return i;
	}

	public final PendingIntent getUpdatePendingIntent(Context context) {
		return PendingIntent.getBroadcast(context, 0, createUpdateIntent(context),
			PendingIntent.FLAG_MUTABLE |
				PendingIntent.FLAG_CANCEL_CURRENT);
	}

	public final void cancelTimer(Context context) {
		Log.i(this.getClass().getSimpleName(), "dismissTimer");
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(getUpdatePendingIntent(context));
	}

	/**
	 * Reads the widget id and cell spans from the resize broadcast; an id of 0 or any span of 0 or
	 * less is ignored. Each cell becomes 74 units: a 4×2 widget gets min width 296 and min height
	 * 148. onAppWidgetOptionsChanged then redraws only that widget.
	 */
	public final void handleResize(Context context, Intent intent) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		int appWidgetId = intent.getIntExtra("widgetId", 0);
		int spanx = intent.getIntExtra("widgetspanx", 0);
		int spany = intent.getIntExtra("widgetspany", 0);

		if (appWidgetId > 0 && spanx > 0 && spany > 0) {
			Bundle newOptions = new Bundle();
			newOptions.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT,
				74 * spany);
			newOptions.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH,
				74 * spanx);
			this.onAppWidgetOptionsChanged(context, appWidgetManager,
				appWidgetId, newOptions);
		}
	}

	/**
	 * For each id, builds fresh RemoteViews that wire up the list adapter, the loading/empty view
	 * and the tap intents. After the loop, it notifies a list data change only if rows exist, then
	 * sets the refresh alarm again.
	 */
	@SuppressLint("NewApi")
	public final void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds,
							   ArrayList<ReportBannerPOJO> list, boolean networkError) {
		boolean populated = list != null && list.size() > 0;
		RemoteViews remoteViews;

		for (int appWidgetId : appWidgetIds) {
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.appwidget_report_layout);

			Intent adapterIntent = new Intent(context, ReportRemoteViewsService.class);
			remoteViews.setRemoteAdapter(R.id.appwidget_report_listview, adapterIntent);
			remoteViews.setScrollPosition(R.id.appwidget_report_listview, 0);
			// The loading layout is shown while the adapter has no items. Its text, spinner and
			// refresh button depend on networkError below.
			remoteViews.setEmptyView(R.id.appwidget_report_listview, R.id.appwidget_report_loading_layout);

			if (networkError) {
				remoteViews.setTextViewText(R.id.appwidget_report_loading_textview, context.getString(R.string.appwidget_report_loading_err));

				// On error, tapping the refresh button broadcasts RUN_FORCED_UPDATE to this
				// provider, which redraws and fetches again.
				Intent forceRefreshIntent = new Intent("pl.pelbetro.mobile.appwidget.ReportAppWidgetProvider.RUN_FORCED_UPDATE");
				forceRefreshIntent.setClass(context, ReportAppWidgetProvider.class);
				remoteViews.setOnClickPendingIntent(R.id.appwidget_report_loading_refresh,
					PendingIntent.getBroadcast(context, 0, forceRefreshIntent,
						PendingIntent.FLAG_MUTABLE |
							PendingIntent.FLAG_CANCEL_CURRENT));

				remoteViews.setViewVisibility(R.id.appwidget_report_loading_refresh, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.appwidget_report_loading_progressbar, View.GONE);
			} else {
				remoteViews.setTextViewText(R.id.appwidget_report_loading_textview, context.getString(R.string.appwidget_report_loading));
				remoteViews.setViewVisibility(R.id.appwidget_report_loading_refresh, View.GONE);
				remoteViews.setViewVisibility(R.id.appwidget_report_loading_progressbar, View.VISIBLE);
			}

			// The list template is combined with each item's fill-in intent, and the result comes
			// back as an OPEN_SINGLE_REPORT broadcast with the item's REQ_FORCED_URL.
			remoteViews.setPendingIntentTemplate(R.id.appwidget_report_listview, getActionPendingIntent(context, "pl.pelbetro.mobile.appwidget.ReportAppWidgetProvider.OPEN_SINGLE_REPORT"));
			remoteViews.setOnClickPendingIntent(R.id.list_item_report_first_line_alert, getActionPendingIntent(context, "pl.pelbetro.mobile.appwidget.ReportAppWidgetProvider.OPEN_ALERT"));
			remoteViews.setOnClickPendingIntent(R.id.list_item_report_first_line_refresh, getActionPendingIntent(context, "pl.pelbetro.mobile.appwidget.ReportAppWidgetProvider.REFRESH_REPORT"));

			PendingIntent openPendingIntent = getActionPendingIntent(context, "pl.pelbetro.mobile.appwidget.ReportAppWidgetProvider.OPEN_APP");
			remoteViews.setOnClickPendingIntent(R.id.list_item_report_first_line_icon, openPendingIntent);
			remoteViews.setOnClickPendingIntent(R.id.list_item_report_first_line_title, openPendingIntent);

			// With no cached rows, this blocks the calling thread for 200 ms and reads the DAO
			// again. The wait repeats for each widget until rows appear, so with no data and three
			// widgets the thread sleeps 600 ms in total.
			if (!populated) {
				SystemClock.sleep(200L);
				list = ReportDAO.getListForWidget(context.getContentResolver());
				populated = list != null && list.size() > 0;
			}

			appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
		}

		// Uses the populated value after any rereads, so rows that arrive during the wait still
		// refresh the list.
		if (populated) {
			appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.appwidget_report_listview);
		}

		// A one-minute retry is used only when there is a network error and still no cached rows.
		// Otherwise the delay comes from the hour of day.
		int minutesDelay = networkError && !populated ?
			1 :
			getDelay(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));

		// Cancelling first leaves a single repeating alarm. triggerNow is false, so no immediate
		// update broadcast is posted.
		cancelTimer(context);
		startTimer(context, minutesDelay, false);
	}

	/**
	 * Maps an hour from 0 to 23 to a delay in minutes. Hours 23 and 0–3 give 30. Hours 4–5, 11–12
	 * and 19–22 give 12. All other hours (6–10 and 13–18) give 6; for example, hour 14 gives 6.
	 */
	private int getDelay(int hour) {
		int minutesDelay;
		if (23 <= hour || hour <= 3) {
			minutesDelay = 30;
		} else if (hour <= 5 || 19 <= hour || (11 <= hour && hour <= 12)) {
			minutesDelay = 12;
		} else {
			minutesDelay = 6;
		}
		return minutesDelay;
	}

	/**
	 * Enqueues a request that starts 3650 days from now and only runs while charging. It is
	 * enqueued under the name "DummyWorker" with REPLACE, so each call replaces the previous one.
	 * onReceive calls it for every broadcast that has an action.
	 */
	public final void enqueueDummyWork(Context context) {
		OneTimeWorkRequest workRequest = new androidx.work.OneTimeWorkRequest.Builder(AppWidgetDelayedWidgetWorker.class)
			.setInitialDelay(3650, TimeUnit.DAYS)
			.setConstraints(new Constraints.Builder()
				.setRequiresCharging(true)
				.build())
			.build();
		WorkManager.getInstance(context).enqueueUniqueWork("DummyWorker",
			ExistingWorkPolicy.REPLACE, workRequest);
	}

	/**
	 * The period is minutes × 60,000 ms, so 6 minutes gives 360,000 ms. The first run comes one
	 * period from now on the elapsed-realtime clock. ELAPSED_REALTIME does not wake the device,
	 * and inexact repeating lets the system batch runs. With triggerNow, pending posts are dropped
	 * first and RUN_UPDATE is broadcast after 1 second.
	 */
	public final void startTimer(Context context, int minutesDelay, boolean triggerNow) {
		Log.i(this.getClass().getSimpleName(), "startTimer minutesDelay:" + minutesDelay + " triggerNow:" + triggerNow);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		long period = minutesDelay * 60L * 1000L;
		long firstStart = SystemClock.elapsedRealtime() + period;

		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, firstStart,
			period, getUpdatePendingIntent(context));
		if (triggerNow) {
			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(() -> sendRunUpdate(context), 1000L);
		}
	}

	/**
	 * A change in size or options redraws only the affected widget through onUpdate.
	 */
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
		onUpdate(context, appWidgetManager, new int[]{appWidgetId});
	}

	/**
	 * Runs when the last instance is removed. It stops the alarm and any delayed update still
	 * pending on the handler.
	 */
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		cancelTimer(context);
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Runs when the first instance is added. It starts the six-minute alarm and also sends an
	 * update one second later.
	 */
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		startTimer(context, 6, true);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// super sends standard broadcasts to their callbacks first, so an APPWIDGET_UPDATE redraws
		// through onUpdate and then also enqueues a fetch below.
		super.onReceive(context, intent);
		if (intent == null || intent.getAction() == null)
			return;

		enqueueDummyWork(context);

		if (intent.getAction().contentEquals("com.sec.android.widgetapp.APPWIDGET_RESIZE")) {
			handleResize(context, intent);
		} else if ("pl.pelbetro.mobile.appwidget.ReportAppWidgetProvider.RUN_UPDATE".equals(intent.getAction())
			|| AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
			// RUN_UPDATE and APPWIDGET_UPDATE share the work name RUN_UPDATE, so with KEEP at most
			// one such fetch is queued at a time.
			OneTimeWorkRequest workRequest = ReportAppWidgetWorker.Companion.createUpdateRequest("pl.pelbetro.mobile.appwidget.ReportAppWidgetProvider.RUN_UPDATE");
			WorkManager.getInstance(context).enqueueUniqueWork("pl.pelbetro.mobile.appwidget.ReportAppWidgetProvider.RUN_UPDATE", ExistingWorkPolicy.KEEP, workRequest);
		} else if ("pl.pelbetro.mobile.appwidget.ReportAppWidgetProvider.RUN_FORCED_UPDATE".equals(intent.getAction())) {
			// A forced update redraws at once, which shows the loading or error state. It then
			// queues its fetch under the separate name RUN_FORCED_UPDATE, so it is not dropped
			// behind a regular update.
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			this.onUpdate(context, appWidgetManager, getWidgetIdsFor(appWidgetManager, context));
			OneTimeWorkRequest workRequest = ReportAppWidgetWorker.Companion.createUpdateRequest(intent.getAction());
			WorkManager.getInstance(context).enqueueUniqueWork(intent.getAction(), ExistingWorkPolicy.KEEP, workRequest);
		} else if ("pl.pelbetro.mobile.appwidget.ReportAppWidgetProvider.UPDATE".equals(intent.getAction())) {
			boolean netErr = intent.getBooleanExtra("net_err_flag", false);
			boolean forcedUpdate = intent.getBooleanExtra("FLAG_FORCED_UPDATE", false);
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			updateWidgets(context, appWidgetManager,
				getWidgetIdsFor(appWidgetManager, context),
				ReportDAO.getListForWidget(context.getContentResolver()), netErr);

			// Only forced updates show a toast, with either the error text or a confirmation.
			if (forcedUpdate) {
				ToastHelper.INSTANCE.showSimpleToast(context,
					netErr ? R.string.appwidget_report_loading_err : R.string.appwidget_report_force_updated);
			}
		} else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())) {
			// Deletion and tap actions are handed to AppWidgetResolvingWorker, with the action as
			// the work name. REFRESH_REPORT uses REPLACE, so a repeated tap replaces the queued
			// job. The other actions use KEEP, so duplicates are dropped while one is pending.
			OneTimeWorkRequest workRequest = AppWidgetResolvingWorker.Companion.createResolveRequest(intent.getAction(), null);
			WorkManager.getInstance(context).enqueueUniqueWork(intent.getAction(), ExistingWorkPolicy.KEEP, workRequest);
		} else if ("pl.pelbetro.mobile.appwidget.ReportAppWidgetProvider.REFRESH_REPORT".equals(intent.getAction())) {
			OneTimeWorkRequest workRequest = AppWidgetResolvingWorker.Companion.createResolveRequest(intent.getAction(), null);
			WorkManager.getInstance(context).enqueueUniqueWork(intent.getAction(), ExistingWorkPolicy.REPLACE, workRequest);
		} else if ("pl.pelbetro.mobile.appwidget.ReportAppWidgetProvider.OPEN_ALERT".equals(intent.getAction())) {
			OneTimeWorkRequest workRequest = AppWidgetResolvingWorker.Companion.createResolveRequest(intent.getAction(), null);
			WorkManager.getInstance(context).enqueueUniqueWork(intent.getAction(), ExistingWorkPolicy.KEEP, workRequest);
		} else if ("pl.pelbetro.mobile.appwidget.ReportAppWidgetProvider.OPEN_APP".equals(intent.getAction())) {
			OneTimeWorkRequest workRequest = AppWidgetResolvingWorker.Companion.createResolveRequest(intent.getAction(), null);
			WorkManager.getInstance(context).enqueueUniqueWork(intent.getAction(), ExistingWorkPolicy.KEEP, workRequest);
		} else if ("pl.pelbetro.mobile.appwidget.ReportAppWidgetProvider.OPEN_SINGLE_REPORT".equals(intent.getAction())) {
			// Only OPEN_SINGLE_REPORT passes an extra along: the list item's REQ_FORCED_URL.
			OneTimeWorkRequest workRequest = AppWidgetResolvingWorker.Companion.createResolveRequest(intent.getAction(), intent.getStringExtra("REQ_FORCED_URL"));
			WorkManager.getInstance(context).enqueueUniqueWork(intent.getAction(), ExistingWorkPolicy.KEEP, workRequest);
		}
	}

	/**
	 * Here the error flag comes from current connectivity, not from a fetch result, and the list
	 * is read from the DAO.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.i(this.getClass().getSimpleName(), "onUpdate Override native call!");
		updateWidgets(context, appWidgetManager,
			appWidgetIds,
			ReportDAO.getListForWidget(context.getContentResolver()),
			!ConnectivityHelper.INSTANCE.isOnline(context));
	}
}
