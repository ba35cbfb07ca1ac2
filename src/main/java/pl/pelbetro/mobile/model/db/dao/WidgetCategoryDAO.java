/*
 * Manages widget category rows through a ContentResolver: filtered reads by type, lookups by
 * category id, and freshness tracking through a last_update_date column in epoch milliseconds.
 * Type filters are built by getWhereByType as one "type=?" placeholder per type, and the type
 * strings are passed as the selection arguments. Newly saved categories get last_update_date 0, so
 * they count as outdated until updateCategoryLastUpdateTime records a refresh. saveList inserts a
 * whole list in one batch, guarded by a static flag against overlapping saves.
 */
package pl.pelbetro.mobile.model.db.dao;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;

import app.config.WidgetTypes;

import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.pojo.WidgetCategoryPOJO;

public class WidgetCategoryDAO {
    /**
     * 60 * 60 * 24 = 86400 seconds, the age beyond which isCategoryOutdated reports a category as
     * outdated.
     */
    public static final int OUTDATED_THRESHOLD = 60 * 60 * 24 * 1; // in seconds: 1 day

    /**
     * True while saveList is applying its batch; saveList returns false immediately while it is
     * set.
     */
    private static boolean isStoringCurrently;
    private static final Uri CONTENT_URI = PelbetroContract.WidgetCategory.CONTENT_URI;

    private WidgetCategoryDAO() {
    }

    /**
     * Returns the single count(*) value for rows matching any of the given types, or 0 when the
     * cursor is null or empty.
     */
    public static int countAllCategoriesWithKnownType(ContentResolver cr, String... type) {
        int aux = 0;
        Cursor c = cr.query(CONTENT_URI,
                new String[]{"count(*) AS cnt"},
                getWhereByType(type),
                type == null || type.length == 0 ? WidgetTypes.getEnabledTypes() : type
                , "page_index" + " ASC");
        if (c != null) {
            if (c.moveToFirst()) {
                aux = c.getInt(0);
            }
            c.close();
        }
        return aux;
    }

    public static ArrayList<WidgetCategoryPOJO> getAllCategories(ContentResolver cr) {
        ArrayList<WidgetCategoryPOJO> result = new ArrayList<WidgetCategoryPOJO>();

        Cursor cursor = cr.query(CONTENT_URI,
                PelbetroContract.WidgetCategory.PROJECTION_ALL,
                null, null, "page_index" + " ASC");
        if (cursor != null) {
            int i = 0;
            while (cursor.moveToNext()) {
                result.add(i, parseCursorToPOJO(cursor));
                i++;
            }
            cursor.close();
        }

        return result;
    }

    public static ArrayList<WidgetCategoryPOJO> getAllNewsCategories(
            ContentResolver cr) {
        // Selects rows whose type is "news" or "latest_news", ordered by page_index.
        return getCategoriesWithKnownType(cr, "news", "latest_news");
    }

    /**
     * Rows come back ordered by page_index, and a row that fails to parse is added as null.
     */
    public static ArrayList<WidgetCategoryPOJO> getCategoriesWithKnownType(ContentResolver cr, String... type) {
        ArrayList<WidgetCategoryPOJO> result = new ArrayList<WidgetCategoryPOJO>();

        Cursor c = cr.query(CONTENT_URI,
                PelbetroContract.WidgetCategory.PROJECTION_ALL,
                getWhereByType(type),
                type == null || type.length == 0 ? WidgetTypes.getWidgetTypes() : type
                , "page_index" + " ASC");
        if (c != null) {
            while (c.moveToNext()) {
                result.add(parseCursorToPOJO(c));
            }
            c.close();
        }
        return result;
    }

    /**
     * Builds one placeholder per type joined by OR, falling back to WidgetTypes.getWidgetTypes()
     * when none are given. For example, ("news", "latest_news") gives "type=? OR type=?".
     */
    private static String getWhereByType(String[] type) {
        if (type == null || type.length == 0) {
            type = WidgetTypes.getWidgetTypes();
        }

        StringBuilder sb = new StringBuilder();
        sb.append("type").append("=?");

        for (int i = 1; i < type.length; i++) {
            sb.append(" OR ").append("type").append("=?");
        }
        return sb.toString();
    }

    /**
     * Matches on category_id rather than _id, and returns the first matching row or null.
     */
    public static WidgetCategoryPOJO getWidgetCategoryById(ContentResolver cr, int catId) {
        WidgetCategoryPOJO pojo = null;
        Cursor c = cr.query(CONTENT_URI, PelbetroContract.WidgetCategory.PROJECTION_ALL,
                "category_id" + "=?",
                new String[]{String.valueOf(catId)}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                pojo = parseCursorToPOJO(c);
            }
            c.close();
        }
        return pojo;
    }

    public static boolean isCategoryOutdated(ContentResolver cr, int categoryId) {
        return isCategoryUpdateTimeOlderThan(cr, categoryId, OUTDATED_THRESHOLD);
    }

    /**
     * A category with no row, or a null cursor, counts as outdated. Otherwise the age is the
     * current time minus last_update_date, both in milliseconds.
     */
    public static boolean isCategoryUpdateTimeOlderThan(ContentResolver cr, int categoryId, int thresholdInSeconds) {
        boolean outdated = true;
        Cursor c = cr.query(
                CONTENT_URI,
                new String[]{"last_update_date"},
                "category_id" + "=?",
                new String[]{String.valueOf(categoryId)}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                long lastUpdated = c.getLong(0);
                long diff = new Date().getTime() - lastUpdated;
                // The threshold is widened to long before multiplying. Example: 86400 seconds
                // becomes 86400000 ms, so a row updated 2 hours ago (7200000 ms) is not outdated,
                // while a row with last_update_date 0 always is.
                if (diff <= thresholdInSeconds * 1000L) {
                    outdated = false;
                }
            }
            c.close();
        }
        return outdated;
    }


    /**
     * Column 0 is never read; columns 1 to 11 map onto the setters, and column 5 becomes a Date
     * from epoch milliseconds. Any read error returns null.
     */
    private static WidgetCategoryPOJO parseCursorToPOJO(Cursor c) {
        WidgetCategoryPOJO wcp;
        try {
            wcp = new WidgetCategoryPOJO();
            wcp.setCategoryId(c.getInt(1));
            wcp.setPageIndex(c.getInt(2));
            wcp.setName(c.getString(3));
            wcp.setFullname(c.getString(4));
            wcp.setLastUpdateDate(new Date(c.getLong(5)));
            wcp.setShowLive(c.getInt(6) != 0);
            wcp.setType(c.getString(7));
            wcp.setColor(c.getString(8));
            wcp.setUrl(c.getString(9));
            wcp.setOptions(c.getString(10));
            wcp.setShortname(c.getString(11));
        } catch (Exception e) {
            wcp = null;
        }
        return wcp;
    }

    private static ContentProviderOperation prepareInsertOperation(WidgetCategoryPOJO wcp) {
        return ContentProviderOperation.newInsert(CONTENT_URI)
                .withValue("category_id", wcp.getCategoryId())
                .withValue("name", wcp.getName())
                .withValue("fullname", wcp.getFullname())
                .withValue("page_index", wcp.getPageIndex())
                .withValue("show_live", wcp.getShowLive())
                        // 0 marks a newly stored category as not yet refreshed
                .withValue("last_update_date", 0)
                .withValue("type", wcp.getType())
                .withValue("url", wcp.getUrl())
                .withValue("color", wcp.getColor())
                .withValue("options", wcp.getOptions())
                .withValue("shortname", wcp.getShortname())
                .withYieldAllowed(true).build();
    }

    /**
     * Sets last_update_date to 0 on every row, so each category counts as outdated on its next
     * check.
     */
    public static void resetAllCategoriesLastUpdateTime(ContentResolver cr) {
        ContentValues cv = new ContentValues();
        cv.put("last_update_date", 0);
        cr.update(CONTENT_URI, cv, null, null);
    }

    /**
     * Returns false without writing when a save is running or the list is null or empty. Each
     * element becomes a plain insert with no existence check, and the flag is cleared after the
     * batch whether or not an Exception occurred.
     */
    public static boolean saveList(ContentResolver cr, WidgetCategoryPOJO.List list) {
        if (isStoringCurrently) {
            return false;
        }

        if (list == null) {
            return false;
        }

        int size = 0;
        if ((size = list.size()) == 0) {
            return false;
        }

        isStoringCurrently = true;

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        boolean result = true;
        try {
            for (int i = 0; i < size; i++) {
                operations.add(prepareInsertOperation(list.get(i)));
            }
            cr.applyBatch("pl.pelbetro.mobile", operations);
        } catch (Exception ex) {
            result = false;
        }

        isStoringCurrently = false;

        return result;
    }

    public static void truncate(ContentResolver cr) {
        cr.delete(CONTENT_URI, null, null);
    }

    /**
     * Stores the given date as epoch milliseconds, the unit isCategoryUpdateTimeOlderThan compares
     * against.
     */
    public static void updateCategoryLastUpdateTime(ContentResolver cr, int categoryId, Date date) {
        ContentValues cv = new ContentValues();
        cv.put("last_update_date", date.getTime());
        cr.update(CONTENT_URI, cv, "category_id" + "=?",
                new String[]{String.valueOf(categoryId)}
        );
    }

    /**
     * Runs one query per id and keeps the results in input order, skipping ids with no row or a
     * row that fails to parse.
     */
    public static ArrayList<WidgetCategoryPOJO> getWidgetCategoryById(ContentResolver cr, ArrayList<Integer> categoryIds) {
        ArrayList<WidgetCategoryPOJO> categories = new ArrayList<WidgetCategoryPOJO>();

        for (int id : categoryIds) {
            WidgetCategoryPOJO pojo = getWidgetCategoryById(cr, id);
            if (pojo != null) {
                categories.add(pojo);
            }
        }

        return categories;
    }
}
