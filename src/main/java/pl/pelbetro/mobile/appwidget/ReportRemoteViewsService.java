/*
 * Feeds the widget's list items: every bind gets a new ReportWidgetFactory on the application
 * context, and the intent is not read.
 */
package pl.pelbetro.mobile.appwidget;

import android.content.Intent;
import android.widget.RemoteViewsService;

import app.widget.ReportWidgetFactory;

public class ReportRemoteViewsService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new ReportWidgetFactory(getApplicationContext());
	}
}
