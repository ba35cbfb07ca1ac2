/*
 * Fetches the widget's report list, stores it through ReportDAO, and broadcasts UPDATE so
 * ReportAppWidgetProvider redraws. onHandleWork sends a Volley request and waits up to 3 seconds;
 * on success it syncs the widget ids, saves the list, and broadcasts with the forced and error
 * flags. Placed widget ids are kept in default SharedPreferences under "report_widgets" as sorted
 * ids joined by "__". AppWidgetResolvingService rewrites that value through saveWidgetIdArray
 * after a deletion.
 */
package pl.pelbetro.mobile.appwidget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.JobIntentService;
import androidx.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.api.ReportBannerRequest;
import app.analytics.tracking.EventTracker;
import app.imageloader.ImageCacheManager;
import app.util2.TextFormatter;

import pl.pelbetro.mobile.model.db.dao.ReportDAO;
import pl.pelbetro.mobile.model.pojo.ReportBannerPOJO;

public class ReportAppWidgetService extends JobIntentService {

	/**
	 * Compares ids as strings, so "10" sorts before "9". Stored and current ids use the same
	 * order, which lets syncWidgetIds compare them position by position.
	 */
	public static Comparator<String> idComparator() {
		return (one, two) -> {
			return one.compareTo(two);
		};
	}

	/**
	 * Example: ids 12, 9 and 104 become ["104", "12", "9"].
	 */
	public static List<String> toSortedIdList(int[] widgetIds) {
		List<String> list = new ArrayList<>();
		for (int i : widgetIds) list.add(String.valueOf(i));
		Collections.sort(list, idComparator());
		return list;
	}

	/**
	 * Puts "__" before each id, then removes the first one, so ["3", "7"] is stored as "3__7". An
	 * empty list is stored as an empty string.
	 */
	public static void saveWidgetIds(Context c, List<String> ids) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		StringBuilder sb = new StringBuilder();

		for (String id : ids) {
			sb.append("__").append(id);
		}

		editor.putString("report_widgets", sb.toString().replaceFirst("__", "")).apply();
	}

	public static void saveWidgetIdArray(Context c, int[] widgetIds) {
		saveWidgetIds(c, toSortedIdList(widgetIds));
	}

	@Override
	public void onHandleWork(Intent intent) {
		boolean forcedUpdate = "pl.pelbetro.mobile.appwidget.ReportAppWidgetProvider.RUN_FORCED_UPDATE".equals(intent.getAction());

		RequestFuture<ReportBannerPOJO.List> future
			= RequestFuture.newFuture();
		// The future serves as both the success and the error listener, so get() either returns
		// the list or throws.
		Request<ReportBannerPOJO.List> request
			= new ReportBannerRequest(future, future, 10, 0);

		request.setTag("ReportAppWidgetService");
		ImageCacheManager.getInstance(getApplicationContext()).addRequest(request);

		ReportBannerPOJO.List list;

		try {
			// A timeout, request error or interruption throws here. The catch stops the service
			// without broadcasting, so the widget keeps its last state and receives no error flag.
			list = future.get(3, TimeUnit.SECONDS);

			String temp = "";
			for (ReportBannerPOJO p : list) {
				temp += p.getId() + ",";
			}
		} catch (Exception e) {
			//request něco komplet kaputt
			stopSelf();
			return;
		}

		syncWidgetIds();

		Intent i = new Intent(this, ReportAppWidgetProvider.class);
		i.setAction("pl.pelbetro.mobile.appwidget.ReportAppWidgetProvider.UPDATE");
		i.putExtra("FLAG_FORCED_UPDATE", forcedUpdate);


		// The list is kept only if saveList reports success. Otherwise it is nulled, which marks
		// the broadcast with net_err_flag.
		if (ReportDAO.saveList(this.getContentResolver(), list)) {
			ReportDAO.truncate(this.getContentResolver(), true);
		} else {
			list = null;
		}

		if (list == null) {
			i.putExtra("net_err_flag", true);
		}
		sendBroadcast(i);
		stopSelf();
	}

	/**
	 * Splits the stored string on "__". Arrays.asList gives a fixed-size list, which can still be
	 * sorted but not resized. A value with no text gives an empty list.
	 */
	public final List<String> loadWidgetIds() {
		List<String> ids;
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		String ids_s = sharedPreferences.getString("report_widgets", "");

		if (TextFormatter.INSTANCE.hasText(ids_s)) {
			ids = Arrays.asList(ids_s.split("__"));
		} else {
			ids = new ArrayList<String>();
		}

		return ids;
	}

	public final void saveIds(List<String> ids) {
		saveWidgetIds(this, ids);
	}

	/**
	 * Compares the stored and current sorted ids. When they differ, it saves the current ids and
	 * records an "added" event if the count did not shrink. Example: old ["5"] and current ["5",
	 * "8"] is saved and tracked. Old ["5", "8"] and current ["5"] is saved only. Same size with
	 * different ids is also tracked.
	 */
	public final void syncWidgetIds() {
		List<String> old = loadWidgetIds();
		Collections.sort(old, idComparator());

		List<String> current = toSortedIdList(ReportAppWidgetProvider.getWidgetIds(this));

		boolean same = old.size() == current.size();

		if (same) {
			for (int i = 0; i < current.size(); i++) {
				if (current.get(i) == null || current.get(i).equals(old.get(i))) {
					continue;
				} else {
					same = false;
					break;
				}
			}
		}

		if (!same) {
			saveIds(current);

			if (current.size() >= old.size()) {
				((EventTracker) getApplication()).trackReportWidgetAdded();
			}
		}
	}
}
