/*
 * Persists weather entries per widget category and reads one back by _id. Reading queries the
 * weather URI and maps seven columns by position in parseCursorToPOJO. Unlike the slider, news and
 * event DAOs, saveList puts the category delete inside the same applyBatch call as the inserts.
 * Inserts leave _id out, so the id is not taken from the item. The public update builder selects
 * by category_id alone.
 */
package pl.pelbetro.mobile.model.db.dao.widget;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.pojo.widget.WeatherPOJO;

public class WeatherDAO {


    /**
     * The single URI used by the lookup, the batch operations and truncate.
     */
    private static final Uri CONTENT_URI = PelbetroContract.Weather.CONTENT_URI;

    public static WeatherPOJO getWeather(ContentResolver contentResolver, int widgetId) {
        WeatherPOJO item = null;
        // The selection compares widgetId with _id, not with category_id, and only the first row
        // is parsed.
        Cursor resolverCursor = contentResolver.query(
                CONTENT_URI, PelbetroContract.Weather.PROJECTION_ALL, "_id=?",
                new String[]{String.valueOf(widgetId)}, null);

        if (resolverCursor != null) {
            if (resolverCursor.moveToFirst()) {
                item = parseCursorToPOJO(resolverCursor);
            }
            // Reached for every non-null cursor, since parsing cannot throw out of
            // parseCursorToPOJO.
            resolverCursor.close();
        }

        return item;
    }


    /**
     * Reads index 0 to 6 of the current row, with temperatures as ints, so the column order must
     * match this sequence. Errors are swallowed and give null.
     */
    public static WeatherPOJO parseCursorToPOJO(Cursor cursor) {
        WeatherPOJO item;
        try {
            item = new WeatherPOJO();
            item.setId(cursor.getInt(0))
                    .setWidgetCategoryId(cursor.getInt(1))
                    .setDescription(cursor.getString(2))
                    .setIcon(cursor.getString(3))
                    .setTempMin(cursor.getInt(4))
                    .setTempMax(cursor.getInt(5))
                    .setPolishDay(cursor.getString(6));
        } catch (Exception e) {
            item = null;
        }
        return item;
    }

    /**
     * Matches every row whose category_id equals the argument. saveList puts it first in the batch
     * so that the inserts after it land in an emptied category.
     */
    private static ContentProviderOperation prepareDeleteOperation(int categoryID) {
        return ContentProviderOperation.newDelete(CONTENT_URI)
            .withSelection("category_id= ?", new String[]{String.valueOf(categoryID)})
            .withYieldAllowed(true).build();
    }


    /**
     * No _id value is supplied, so the item's own id is not stored and the row id is whatever the
     * provider assigns.
     */
    private static ContentProviderOperation prepareInsertOperation(WeatherPOJO item, int categoryID){
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(CONTENT_URI)
                .withValue("category_id",         categoryID)
                .withValue("description",               item.getDescription())
                .withValue("icon",               item.getIcon())
                .withValue("temp_min",               item.getTempMin())
                .withValue("temp_max",             item.getTempMax())
                .withValue("polish_day",             item.getPolishDay());
        builder.withYieldAllowed(true);
        return builder.build();
    }


    /**
     * The selection uses category_id only, so this sets _id and every data column on each row of
     * that category.
     */
    public static ContentProviderOperation prepareUpdateOperation(WeatherPOJO item, int categoryID){
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(CONTENT_URI)
                .withValue("_id",              item.getId())
                .withValue("category_id",  categoryID)
                .withValue("description",  item.getDescription())
                .withValue("icon",         item.getIcon())
                .withValue("temp_min",     item.getTempMin())
                .withValue("temp_max",     item.getTempMax())
                .withValue("polish_day",   item.getPolishDay());

        builder.withSelection("category_id= ?",
                new String[]{String.valueOf(categoryID)});

        // Lets the provider yield the database to other threads here during a batch.
        builder.withYieldAllowed(true);
        return builder.build();
    }


    /**
     * The rows of the given category are deleted as the first operation of the batch. If the
     * batch throws, false is returned.
     */
    public static boolean saveList(ContentResolver contentResolver, WeatherPOJO.List items, int categoryID) {
        boolean ok = false;
        try {

            // A null items list throws before applyBatch, so nothing is deleted in that case and
            // the method returns false.
            ArrayList<ContentProviderOperation> batchOperations = new ArrayList<ContentProviderOperation>();

            // The delete must come before the inserts, otherwise it would also remove the rows
            // just added. With an empty list, the batch only clears the category.
            batchOperations.add(prepareDeleteOperation(categoryID));
            for (WeatherPOJO item : items) {
                batchOperations.add(prepareInsertOperation(item, categoryID));
            }
            // The authority must name the provider behind the weather URI, or the call throws and
            // false is returned.
            contentResolver.applyBatch("pl.pelbetro.mobile", batchOperations);
            ok = true;
        } catch (Exception e) {
            ok = false;
        }
        return ok;
    }

    public static void truncate(ContentResolver contentResolver){
        // With no selection, rows of all categories are removed.
        contentResolver.delete(CONTENT_URI, null, null);
    }
}
