/*
 * Stores upcoming-event entries per widget category through a content provider. getUpcomingEvent
 * looks up one row by _id and turns it into an UpcomingEventPOJO through a positional parse of ten
 * columns. saveList clears the category with a direct delete, then applies one batch with an
 * insert for each event. Further builders create operations for a single event, and truncate
 * removes the rows of every category.
 */
package pl.pelbetro.mobile.model.db.dao.widget;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.pojo.widget.UpcomingEventPOJO;

public class UpcomingEventDAO {


    /**
     * Every query, delete and operation builder in this class targets this one URI.
     */
    private static final Uri CONTENT_URI = PelbetroContract.UpcomingEvents.CONTENT_URI;

    public static UpcomingEventPOJO getUpcomingEvent(ContentResolver contentResolver, int widgetId) {
        UpcomingEventPOJO item = null;
        // The widgetId argument is matched against _id, and only the first row returned is used.
        Cursor resolverCursor = contentResolver.query(
                CONTENT_URI, PelbetroContract.UpcomingEvents.PROJECTION_ALL, "_id=?",
                new String[]{String.valueOf(widgetId)}, null);

        if (resolverCursor != null) {
            if (resolverCursor.moveToFirst()) {
                item = parseCursorToPOJO(resolverCursor);
            }
            // Always runs for a non-null cursor, because the parser catches its own exceptions.
            // When no row matches, the method returns null.
            resolverCursor.close();
        }

        return item;
    }


    /**
     * Reads the current row by index 0 to 9, so the projection must list id, category, type, url,
     * day, time, title, photo, label and order in that order. Any failure is printed and gives
     * null.
     */
    public static UpcomingEventPOJO parseCursorToPOJO(Cursor cursor) {
        UpcomingEventPOJO item;
        try {
            item = new UpcomingEventPOJO();
            // The read takes day at index 4 before time at index 5. The builders below add time
            // first, which is harmless because withValue stores values by column name, but this
            // read order must follow the projection.
            item.setId(cursor.getInt(0))
                    .setWidgetCategoryId(cursor.getInt(1))
                    .setType(cursor.getString(2))
                    .setUrl(cursor.getString(3))
                    .setDay(cursor.getString(4))
                    .setTime(cursor.getString(5))
                    .setTitle(cursor.getString(6))
                    .setPhotoUrl(cursor.getString(7))
                    .setLabel(cursor.getString(8))
                    .setOrder(cursor.getInt(9));
        } catch (Exception e) {
            item = null;
            e.printStackTrace();
        }
        return item;
    }

    private static ContentProviderOperation prepareDeleteOperation(UpcomingEventPOJO item, int categoryID) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(CONTENT_URI)
                .withValue("category_id",         categoryID)
                .withValue("_id",                      item.getId());
        builder.withYieldAllowed(true);
        return builder.build();
    }


    /**
     * _id comes from the item and category_id from the argument. The item's order is stored under
     * the column name orderr.
     */
    private static ContentProviderOperation prepareInsertOperation(UpcomingEventPOJO item, int categoryID){
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(CONTENT_URI)
                .withValue("category_id",         categoryID)
                .withValue("_id",                      item.getId())
                .withValue("type",               item.getType())
                .withValue("url",               item.getUrl())
                .withValue("time",               item.getTime())
                .withValue("day",               item.getDay())
                .withValue("title",             item.getTitle())
                .withValue("photo_url",         item.getPhotoUrl())
                .withValue("label",           item.getLabel())
                .withValue("orderr",             item.getOrder());
        // Allows the provider to yield the database to other threads at this step of a long batch.
        builder.withYieldAllowed(true);
        return builder.build();
    }


    /**
     * Writes all ten columns to the row whose _id and category_id both match the item and the
     * argument. If no row matches, nothing changes.
     */
    private static ContentProviderOperation prepareUpdateOperation(UpcomingEventPOJO item, int categoryID){
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(CONTENT_URI)
                .withValue("category_id",         categoryID)
                .withValue("_id",                      item.getId())
                .withValue("type",               item.getType())
                .withValue("url",               item.getUrl())
                .withValue("time",               item.getTime())
                .withValue("day",               item.getDay())
                .withValue("title",             item.getTitle())
                .withValue("photo_url",         item.getPhotoUrl())
                .withValue("label",           item.getLabel())
                .withValue("orderr",             item.getOrder());

        builder.withSelection("_id=? AND category_id= ?",
                new String[]{String.valueOf(item.getId()), String.valueOf(categoryID)});

        builder.withYieldAllowed(true);
        return builder.build();
    }


    /**
     * Clearing this category's event rows happens before and outside the batch. A failing batch
     * leaves the category empty and returns false; an empty list just clears it.
     */
    public static boolean saveList(ContentResolver contentResolver, UpcomingEventPOJO.List items, int categoryID) {
        boolean ok = false;
        try {

            contentResolver.delete(CONTENT_URI, "category_id=?", new String[]{String.valueOf(categoryID)});

            ArrayList<ContentProviderOperation> batchOperations = new ArrayList<ContentProviderOperation>();
            // A null items list throws at this loop, after the delete has run, so the category is
            // left empty and false is returned.
            for (UpcomingEventPOJO item : items) {
                batchOperations.add(prepareInsertOperation(item, categoryID));
            }
            // Uses the same authority string as the other widget DAOs. If it does not match a
            // registered provider, the call throws.
            contentResolver.applyBatch("pl.pelbetro.mobile", batchOperations);
            ok = true;
        } catch (Exception e) {
            // Exceptions are swallowed without logging, so every failure looks the same to the
            // caller.
            ok = false;
        }
        return ok;
    }

    public static void truncate(ContentResolver contentResolver){
        // The selection is null, so this clears the table for every category at once.
        contentResolver.delete(CONTENT_URI, null, null);
    }
}
