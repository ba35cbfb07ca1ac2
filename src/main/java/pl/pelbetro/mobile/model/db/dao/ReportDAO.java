/*
 * Reads and writes report banner rows through a ContentResolver at the report content URI. Cursor
 * rows become ReportBannerPOJO objects, and POJOs become batched insert or update operations.
 * Reads fetch either a capped, newest-first list or one row by id. saveList queries each id first
 * to choose update or insert, then applies everything in one applyBatch call under the
 * pl.pelbetro.mobile authority. truncate either wipes the table or keeps recently updated reports
 * by reading them, deleting all rows and saving the survivors back.
 */
package pl.pelbetro.mobile.model.db.dao;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;

import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.pojo.ReportBannerPOJO;

public class ReportDAO {
    private static final Uri CONTENT_URI = PelbetroContract.Report.CONTENT_URI;

    /**
     * Age cutoff in milliseconds used by truncate: 259200000 ms is 72 hours, so a report last
     * updated more than three days before now is not kept.
     */
    private static final long CURRENT_REPORT_TIME_LIMIT = 259200000L;

    private ReportDAO() {
    }

    /**
     * The row cap is sent as a LIMIT query parameter on the URI, not in the sort clause. Ties in
     * last_update are broken by orderr ascending. A row that fails to parse is added to the list
     * as null.
     */
    private static ReportBannerPOJO.List getList(ContentResolver cr, int limit) {
        ReportBannerPOJO.List reports = new ReportBannerPOJO.List();

        Cursor cursor = cr.query(
                PelbetroContract.Report.CONTENT_URI.buildUpon().appendQueryParameter("LIMIT", String.valueOf(limit)).build(),
                PelbetroContract.Report.PROJECTION_ALL,
                null, null, "last_update DESC, orderr ASC");

        if (cursor != null) {
            while (cursor.moveToNext()) {
                reports.add(parseCursorToPOJO(cursor));
            }
            cursor.close();
        }
        return reports;
    }

    public static ReportBannerPOJO.List getListForWidget(ContentResolver cr) {
        return getList(cr, 10);
    }

    /**
     * Returns the first matching row, or null when nothing matches, the cursor is null or parsing
     * fails.
     */
    public static ReportBannerPOJO getReportById(ContentResolver cr, int reportId) {
        ReportBannerPOJO report = null;

        Cursor cursor = cr.query(CONTENT_URI, PelbetroContract.Report.PROJECTION_ALL,
                "_id" + "=" + reportId, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                report = parseCursorToPOJO(cursor);
            }
            cursor.close();
        }
        return report;
    }

    /**
     * Used by saveList to choose between update and insert; it projects only _id, so no row data
     * is parsed.
     */
    private static boolean getReportByIdExists(ContentResolver cr, int reportId) {
        boolean exists = false;

        Cursor cursor = cr.query(CONTENT_URI,
                new String[]{"_id"},
                "_id" + "=" + reportId, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                exists = true;
            }
            cursor.close();
        }
        return exists;
    }


    /**
     * Column positions must match PelbetroContract.Report.PROJECTION_ALL. The constructor takes
     * columns out of index order (5 before 4, and 8 before 6 and 7), so reordering either side
     * shifts values into the wrong fields. Any read error yields null instead of throwing.
     */
    private static ReportBannerPOJO parseCursorToPOJO(Cursor cursor) {
        ReportBannerPOJO report;
        try {
            report = new ReportBannerPOJO(
                    cursor.getInt(0),
                    cursor.getInt(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getInt(5),
                    cursor.getLong(4),
                    cursor.getString(8),
                    cursor.getString(6),
                    cursor.getString(7),
                    cursor.getInt(9),
                    cursor.getInt(10),
                    cursor.getInt(11)
            );
        } catch (Exception ex) {
            report = null;
        }
        return report;
    }

    /**
     * The POJO's id is written into _id, which getReportById and prepareUpdateOperation later
     * select on.
     */
    private static ContentProviderOperation prepareInsertOperation(ReportBannerPOJO pojo) {
        return ContentProviderOperation.newInsert(CONTENT_URI)
                .withValue("_id", pojo.getId())
                .withValue("orderr", pojo.getOrder())
                .withValue("title", pojo.getTitle())
                .withValue("time", pojo.getTime())
                .withValue("last_update", pojo.getLastUpdated())
                .withValue("important", pojo.getImportant())
                .withValue("url", pojo.getUrl())
                .withValue("url_scroll_to", pojo.getUrlScrollTo())
                .withValue("date", pojo.getDate())
                .withValue("photo_count", pojo.getPhotoCount())
                .withValue("video_count", pojo.getVideoCount())
                .withValue("opinion_count", pojo.getOpinionCount())
                .withYieldAllowed(true)
                .build();
    }

    /**
     * Writes every column except _id and matches the row by id through a bound selection argument.
     */
    private static ContentProviderOperation prepareUpdateOperation(ReportBannerPOJO pojo) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(CONTENT_URI)
                .withValue("orderr", pojo.getOrder())
                .withValue("title", pojo.getTitle())
                .withValue("time", pojo.getTime())
                .withValue("last_update", pojo.getLastUpdated())
                .withValue("important", pojo.getImportant())
                .withValue("url", pojo.getUrl())
                .withValue("url_scroll_to", pojo.getUrlScrollTo())
                .withValue("date", pojo.getDate())
                .withValue("photo_count", pojo.getPhotoCount())
                .withValue("video_count", pojo.getVideoCount())
                .withValue("opinion_count", pojo.getOpinionCount())
                .withSelection("_id" + "=?",
                        new String[]{String.valueOf(pojo.getId())});
        builder.withYieldAllowed(true);
        return builder.build();
    }

    public static boolean saveList(ContentResolver cr, ReportBannerPOJO.List list) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        try {
            // Operations are queued from the last list element to the first, so the batch applies
            // them in reverse list order.
            for (int i = list.size() - 1; i >= 0; i--) {
                ReportBannerPOJO pojo = list.get(i);
                // One query per item runs before the batch: an id already stored becomes an
                // update, and any other id becomes an insert.
                if (getReportByIdExists(cr, pojo.getId())) {
                    operations.add(prepareUpdateOperation(pojo));
                } else {
                    operations.add(prepareInsertOperation(pojo));
                }
            }
            cr.applyBatch("pl.pelbetro.mobile", operations);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void truncate(ContentResolver cr, boolean keepCurrentReports) {
        if (keepCurrentReports) {
            // Only the newest 10 reports are held in memory, so rows beyond that are lost even if
            // they are recent.
            ReportBannerPOJO.List reports = getListForWidget(cr);

            cr.delete(CONTENT_URI, null, null);

            Iterator<ReportBannerPOJO> it = reports.iterator();
            while (it.hasNext()) {
                ReportBannerPOJO rep = it.next();
                // With the current time N, a report survives only if getLastUpdated() is at least
                // N - 259200000, so the value is compared as epoch milliseconds.
                if (rep.getLastUpdated() < System.currentTimeMillis() - CURRENT_REPORT_TIME_LIMIT) {
                    // remove the report from list, because it is old & not current
                    it.remove();
                }
            }
            // The table is empty at this point, so every existence check fails and all survivors
            // are reinserted; the boolean result is ignored.
            saveList(cr, reports);
        } else {
            cr.delete(CONTENT_URI, null, null);
        }
    }
}
