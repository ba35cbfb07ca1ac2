/*
 * Feeds a home-screen collection widget with report rows loaded through ReportDAO. loadItems
 * groups reports by local calendar day, inserts separator rows between days, and prepends an
 * add-new row when the list opens with a separator. The finished list then replaces items in one
 * assignment. getViewAt turns each item into RemoteViews by view type: -2 is a separator, -1000
 * the add-new row, and 0 a report. Each row sets a fill-in intent carrying REQ_FORCED_URL.
 */
package app.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Build;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import app.util2.TextFormatter;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.model.db.dao.ReportDAO;
import pl.pelbetro.mobile.model.pojo.ReportBannerPOJO;

public class ReportWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Static, so the 28 dp padding is converted to pixels once and shared by all instances.
     */
    public static int cachedPaddingPx = -1;

    public Context context;
    public ArrayList<ReportItem> items = new ArrayList<>();
    public boolean loading = false;

    public ReportWidgetFactory(Context context) {
        super();

        this.context = context;
        loadItems();
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        loadItems();
    }

    public final synchronized void loadItems() {
        // Because the method is synchronized, a call that still finds loading set sleeps one
        // second and returns, leaving the current items in place.
        if (loading) {
            SystemClock.sleep(1000L);

            return;
        }

        loading = true;

        ArrayList<ReportBannerPOJO> reportBannerPOJOS;

        // Clearing the calling identity makes the content query run as this process rather than as
        // the binder caller. The finally block restores it even if the query throws.
        long identityToken = Binder.clearCallingIdentity();

        try {
            reportBannerPOJOS = ReportDAO.getListForWidget(context.getContentResolver());
        } finally {
            Binder.restoreCallingIdentity(identityToken);
        }

        ArrayList<ReportItem> newList = new ArrayList<>();

        Calendar todayCalendar = Calendar.getInstance();
        // previousDay starts at today, so reports dated today get no separator.
        int previousDay = getDayIndex(todayCalendar);
        int today = previousDay;
        // Separator ids count down from -2, giving each separator its own negative id for stable
        // ids.
        int separatorId = -2;
        Locale locale = Locale.forLanguageTag("pl");

        for (int i = 0; i < reportBannerPOJOS.size(); i++) {
            ReportBannerPOJO reportBannerPOJO = reportBannerPOJOS.get(i);
            Calendar postCalendar = reportBannerPOJO.getDateAsCalendar();

            // Undated reports never add a separator and leave previousDay unchanged.
            if (postCalendar != null) {
                int postDay = getDayIndex(postCalendar);
                int daysDifference = previousDay - postDay;

                // With today at day 19000 and reports on days 19000, 18999 and 18997, no separator
                // precedes the first, "yesterday" precedes the second, and a formatted date
                // precedes the third (todayDiff 3).
                if (daysDifference > 0) { // add separator
                    int todayDiff = today - postDay;
                    String title = null;

                    if (todayDiff == 1)
                        title = context.getResources().getString(R.string.appwidget_report_yesterday);
                    else if (todayDiff == 2)
                        title = context.getResources().getString(R.string.appwidget_report_two_days_ago);
                    else
                        title = new SimpleDateFormat("dd MMMM", locale).format(postCalendar.getTime());

                    ReportBannerPOJO separatorPOJO = new ReportBannerPOJO(separatorId--);
                    separatorPOJO.setTitle(title);
                    // A separator takes the URL of the first report of its day, so tapping it
                    // opens that report.
                    separatorPOJO.setUrl(reportBannerPOJO.getUrl());

                    newList.add(new ReportItem(separatorPOJO, -2));
                    previousDay = postDay;
                }
            }

            newList.add(new ReportItem(reportBannerPOJO, 0));
        }

        // add the "add new" row when the list starts with a separator
        if (newList.size() > 0 && newList.get(0).getViewType() == -2) {
            // The add-new row is inserted only when the first entry is a separator, meaning no
            // today-dated or undated report leads the list.
            newList.add(0, new ReportItem(new ReportBannerPOJO(-1000), -1000));
        }

        // update the adapter
        items = newList;

        loading = false;
    }

    /**
     * Returns an integer day index of the given date
     * @param calendar calendar object with date set
     * @return integer
     */
    public final int getDayIndex(Calendar calendar) {
        // Adds the zone and DST offsets before dividing by milliseconds per day, so the index
        // changes at local midnight rather than UTC midnight.
        return (int) ((calendar.getTimeInMillis() + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 86400000L);
    }

    public static int getCachedPaddingPx(Resources res) {
        if(cachedPaddingPx < 0) {
            // Converts 28 dp to pixels; the result is reserved as right padding beside the opinion
            // count.
            cachedPaddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28f, res.getDisplayMetrics());
        }
        return cachedPaddingPx;
    }

    @Override
    public void onDestroy() {
        items.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public RemoteViews getViewAt(int i) {
        // An out-of-range position returns getLoadingView, which is null, so the widget host shows
        // its default loading view.
        if (i >= getCount()) {
            return getLoadingView();
        }

        ReportItem reportItem = items.get(i);
        ReportBannerPOJO reportBannerPOJO = reportItem.getPojo();
        RemoteViews row;

        if (reportItem.getViewType() == -2) {
            return buildSeparatorRow(reportBannerPOJO);
        } else if (reportItem.getViewType() == -1000) {
            return buildAddNewRow();
        } else {
            row = new RemoteViews(context.getPackageName(), R.layout.list_item_report_appwidget_row);
        }

        // title
        SpannableStringBuilder title = new SpannableStringBuilder(reportBannerPOJO.getTitle());
        // The time is wrapped in bold tags and rendered through fromHtml.
        SpannableStringBuilder time = new SpannableStringBuilder(TextFormatter.INSTANCE.fromHtml("<b>" + reportBannerPOJO.getTime() + "</b>"));

        // bold important reports
        if (reportBannerPOJO.isImportant()) {
            // Important reports get their title wrapped in bold as well.
            title = new SpannableStringBuilder(TextFormatter.INSTANCE.fromHtml("<b>" + title + "</b>"));
        }

        row.setTextViewText(R.id.list_item_report_appwidget_title, title);
        row.setTextViewText(R.id.list_item_report_appwidget_time, time);

        // media icon
        int photoWithVideoCount = reportBannerPOJO.getPhotoCount() + reportBannerPOJO.getVideoCount();
        row.setViewVisibility(R.id.list_item_report_appwidget_media_icon, photoWithVideoCount > 0 ? View.VISIBLE : View.GONE);

        if (photoWithVideoCount > 0) {
            if (reportBannerPOJO.getVideoCount() > 0) {
                // Video takes precedence over photos. The plural icon is used when photos and
                // videos together exceed one, so one photo plus one video shows ic_report_videos.
                row.setImageViewResource(R.id.list_item_report_appwidget_media_icon, photoWithVideoCount > 1 ? R.drawable.ic_report_videos : R.drawable.ic_report_video);
            } else if (reportBannerPOJO.getPhotoCount() > 0) {
                row.setImageViewResource(R.id.list_item_report_appwidget_media_icon, photoWithVideoCount > 1 ? R.drawable.ic_report_photos : R.drawable.ic_report_photo);
            }
        }

        // opinion count
        row.setViewVisibility(R.id.list_item_report_appwidget_opinions_textview, reportBannerPOJO.getOpinionCount() > 0 ? View.VISIBLE : View.GONE);

        if (reportBannerPOJO.getOpinionCount() > 0) {
            // Counts above 99 are shown as "+99".
            row.setTextViewText(R.id.list_item_report_appwidget_opinions_textview, reportBannerPOJO.getOpinionCount() > 99 ? "+99" : String.valueOf(reportBannerPOJO.getOpinionCount()));
        }

        if (Build.VERSION.SDK_INT >= 16) {
            // The title gets right padding only when the opinion count is visible, keeping the
            // text clear of it.
            row.setViewPadding(R.id.list_item_report_appwidget_title, 0, 0, reportBannerPOJO.getOpinionCount() > 0 ? getCachedPaddingPx(context.getResources()) : 0, 0);
        }

        // click handling
        Intent intent = new Intent();
        intent.putExtra("REQ_FORCED_URL", reportBannerPOJO.getUrl());
        // The fill-in intent is merged into the collection's click template, passing the report
        // URL as REQ_FORCED_URL.
        row.setOnClickFillInIntent(R.id.list_item_report_appwidget_layout, intent);

        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Three row types: report, separator and add-new.
        return 3;
    }

    @Override
    public long getItemId(int i) {
        // Out-of-range positions get negative ids of -123 - i.
        if (i >= getCount())
            return -123 - i;

        return items.get(i).getPojo().getId();
    }

    @Override
    public boolean hasStableIds() {
        // Report ids come from the data, separators use the negative counter, and the add-new row
        // uses -1000.
        return true;
    }

    /**
     * Builds a separator row with the given item's title
     */
    public final RemoteViews buildSeparatorRow(ReportBannerPOJO separator) {
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.list_item_report_appwidget_separator);

        row.setTextViewText(R.id.list_item_report_appwidget_separator_title, separator.getTitle());

        // click handling
        Intent intent = new Intent();
        intent.putExtra("REQ_FORCED_URL", separator.getUrl());
        row.setOnClickFillInIntent(R.id.list_item_report_appwidget_layout, intent);

        return row;
    }

    /**
     * Builds a row with "Add new" button
     */
    public final RemoteViews buildAddNewRow() {
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.list_item_report_appwidget_add_new);

        // click handling to open report add page
        Intent intent = new Intent();
        // Sends a fixed marker string in the same extra in place of a report URL, so the receiver
        // can tell an add-new click apart from a report click.
        intent.putExtra("REQ_FORCED_URL", "open_alert_workaround");
        row.setOnClickFillInIntent(R.id.list_item_report_appwidget_layout, intent);

        return row;
    }

    /**
     * Pairs a report, separator or add-new entry with the view type getViewAt uses to choose its
     * layout.
     */
    public class ReportItem {
        public ReportBannerPOJO pojo;
        public int viewType;

        public ReportItem(ReportBannerPOJO pojo, int viewType) {
            super();

            this.pojo = pojo;
            this.viewType = viewType;
        }

        public ReportBannerPOJO getPojo() {
            return pojo;
        }

        public int getViewType() {
            return viewType;
        }
    }
}
