package pl.pelbetro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.android.internal.widget.IRemoteViewsFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.pelbetro.mobile.activity.AlertActivity;
import pl.pelbetro.mobile.activity.SplashscreenActivity;
import pl.pelbetro.mobile.appwidget.ReportAppWidgetProvider;
import pl.pelbetro.mobile.appwidget.ReportRemoteViewsService;
import pl.pelbetro.mobile.model.db.dao.ReportDAO;
import stub.ApiServer;

/** The home-screen report widget: ReportAppWidgetProvider, its workers and its list (ReportWidgetFactory). */
@RunWith(RobolectricTestRunner.class)
public class ReportWidgetTest {
    private static final int WIDGET = 7;
    private ApiServer server;
    private Intent adapter;
    private IRemoteViewsFactory rows;

    @After
    public void stop() throws RemoteException {
        if (rows != null) rows.onDestroy(adapter); // the service keeps its factories in a static map
        if (server != null) server.stop();
    }

    @Test
    public void updateListsTheServersReportsAndARowOpensItsPage() throws Exception {
        server = AppHost.serve(AppHost.EXAMPLE);
        ListView list = placeWidget();

        List<String> titles = List.of("Korek na obwodnicy po kolizji dwóch aut", "Zerwana sieć trakcyjna na ulicy Długiej", "Awaria oświetlenia w parku miejskim");
        assertTrue(server.requests().contains("GET /webapi/v2/android/report/list/10/0?filter=appwidget"));
        for (String title : titles) {
            assertEquals(title, 1, rowsWith(list, title).size());
        }
        View row = rowsWith(list, "Korek na obwodnicy po kolizji dwóch aut").get(0);
        list.performItemClick(row, list.indexOfChild(row), 0);
        Intent page = started();
        assertEquals(SplashscreenActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://dev.portal.example/raport/501.html", page.getStringExtra("REQ_FORCED_URL"));
    }

    @Test
    public void headerButtonsAndAddRowWork() throws Exception {
        server = AppHost.serve(AppHost.EXAMPLE);
        AppHost.startApp(); // the reports service comes with the app's config
        ListView list = placeWidget();
        View widget = shadowOf(AppWidgetManager.getInstance(AppHost.app())).getViewFor(WIDGET);

        widget.findViewById(R.id.list_item_report_first_line_alert).performClick();
        assertEquals(AlertActivity.class.getName(), started().getComponent().getClassName());
        View add = rowsWith(list, "+ Dodaj zgłoszenie").get(0);
        list.performItemClick(add, list.indexOfChild(add), 0);
        assertEquals(AlertActivity.class.getName(), started().getComponent().getClassName());
        widget.findViewById(R.id.list_item_report_first_line_refresh).performClick();
        assertTrue(AppHost.until(20, () -> "Lista zgłoszeń została odświeżona".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(2, Collections.frequency(server.requests(), "GET /webapi/v2/android/report/list/10/0?filter=appwidget"));
        widget.findViewById(R.id.list_item_report_first_line_title).performClick();
        Intent reports = started();
        assertEquals(SplashscreenActivity.class.getName(), reports.getComponent().getClassName());
        assertEquals("https://dev.portal.example/raport/", reports.getStringExtra("REQ_FORCED_URL"));
    }

    @Test
    public void ownAlarmFetchesNewReports() throws Exception {
        Path data = AppHost.data();
        server = AppHost.serve(data);
        placeWidget();
        String reports = Files.readString(data.resolve("reports.json"));
        Files.writeString(data.resolve("reports.json"), reports.replaceFirst("\\[", "[{\"id\": 504, \"title\": \"Nowe zgłoszenie\", \"time\": \"10:00\","
                + " \"date\": \"2026-12-18 10:00:00\", \"url\": \"https://dev.portal.example/raport/504.html\", \"url_scroll_to\": \"https://dev.portal.example/raport/504.html#opinie\"},"));

        AlarmManager alarms = AppHost.app().getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            ComponentName target = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent().getComponent();
            if (new ComponentName(AppHost.app(), ReportAppWidgetProvider.class).equals(target)) shadowOf(alarms).fireAlarm(alarm);
        }
        assertTrue(AppHost.until(20, () -> ReportDAO.getListForWidget(AppHost.app().getContentResolver()).size() == 4));
        // the refresh may still be pruning old reports (a delete, then a save): the list is read until it settles
        assertTrue(AppHost.until(10, () -> {
            try {
                rows.onDataSetChanged();
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
            return rowsWith(list(), "Nowe zgłoszenie").size() == 1;
        }));
    }

    /** Places the widget and sends the system's update broadcast; once the reports are stored, binds
     *  its list service and shows the rows in the widget's list, as the home screen does. */
    private ListView placeWidget() throws Exception {
        AppHost.startWork();
        shadowOf(AppWidgetManager.getInstance(AppHost.app())).bindAppWidgetId(WIDGET, new ComponentName(AppHost.app(), ReportAppWidgetProvider.class));
        AppHost.app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(AppHost.app(), ReportAppWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {WIDGET}));
        assertTrue(AppHost.until(20, () -> ReportDAO.getListForWidget(AppHost.app().getContentResolver()).size() == 3));
        AppHost.settle(2);
        adapter = new Intent(AppHost.app(), ReportRemoteViewsService.class);
        rows = IRemoteViewsFactory.Stub.asInterface(Robolectric.setupService(ReportRemoteViewsService.class).onBind(adapter));
        rows.onDataSetChanged();
        return list();
    }

    private ListView list() {
        ListView list = shadowOf(AppWidgetManager.getInstance(AppHost.app())).getViewFor(WIDGET).findViewById(R.id.appwidget_report_listview);
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                try {
                    return rows.getCount();
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                try {
                    return rows.getViewAt(position).apply(parent.getContext(), parent);
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static List<View> rowsWith(ListView list, String text) {
        List<View> found = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            AppHost.texts(list.getChildAt(i), texts);
            if (texts.contains(text)) found.add(list.getChildAt(i));
        }
        return found;
    }

    /** The activity that the click's work started. */
    private static Intent started() throws InterruptedException {
        Intent[] started = new Intent[1];
        assertTrue(AppHost.until(20, () -> (started[0] = shadowOf(AppHost.app()).getNextStartedActivity()) != null));
        return started[0];
    }
}
