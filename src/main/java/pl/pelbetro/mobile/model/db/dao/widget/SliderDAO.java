/*
 * Reads and rewrites slider rows through a ContentResolver at one fixed content URI. A single-row
 * lookup queries by _id and hands the first row to the cursor parser, which maps columns by
 * position into a SliderPOJO. Saving replaces one category in two steps: a plain delete by
 * category_id, then one applyBatch call holding an insert operation built for each item. truncate
 * removes every row regardless of category.
 */
package pl.pelbetro.mobile.model.db.dao.widget;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.pojo.widget.SliderPOJO;

public class SliderDAO {

    /**
     * Used by the query, the deletes and every operation builder in this class, so they all
     * address the same table.
     */
    private static final Uri CONTENT_URI = PelbetroContract.Slider.CONTENT_URI;

    public static SliderPOJO getSliderItem(ContentResolver contentResolver, int sliderID) {
        SliderPOJO item = null;
        // The selection compares the argument with the _id column, not category_id: a sliderID of
        // 7 becomes the argument "7". Only the first matching row is parsed.
        Cursor resolverCursor = contentResolver.query(
                CONTENT_URI, PelbetroContract.Slider.PROJECTION_ALL, "_id=?",
                new String[]{String.valueOf(sliderID)}, null);

        if (resolverCursor != null) {
            if (resolverCursor.moveToFirst()) {
                item = parseCursorToPOJO(resolverCursor);
            }
            // Always reached once a non-null cursor came back, because parseCursorToPOJO catches
            // its own exceptions. A null cursor or an empty result leaves item null.
            resolverCursor.close();
        }

        return item;
    }


    /**
     * Reads the row the cursor currently points at by column index 0 to 7, so the cursor must hold
     * id, link, category, title, url, photo, video flag and order in exactly that order. Any
     * exception, such as a missing column, is printed and yields null rather than a half-filled
     * item.
     */
    public static SliderPOJO parseCursorToPOJO(Cursor cursor) {
        SliderPOJO item;
        try {
            item = new SliderPOJO();
            // has_video is stored as an int: 0 reads back as false, any other value, such as 1 or
            // 2, as true.
            item.setId(cursor.getInt(0))
                    .setIdLink(cursor.getInt(1))
                    .setWidgetCategoryId(cursor.getInt(2))
                    .setTitle(cursor.getString(3))
                    .setUrl(cursor.getString(4))
                    .setPhotoUrl(cursor.getString(5))
                    .setHasVideo((cursor.getInt(6) != 0))
                    .setOrder(cursor.getInt(7));
        } catch (Exception e) {
            item = null;
            e.printStackTrace();
        }
        return item;
    }


    /**
     * The row takes its _id from the item and its category_id from the argument, not from the
     * item's widget category. has_video is written as 1 or 0 to match the read above.
     */
    private static ContentProviderOperation prepareInsertOperation(SliderPOJO item, int categoryID){
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(CONTENT_URI)
                .withValue("category_id",    categoryID)
                .withValue("id_link",           item.getIdLink())
                .withValue("_id",                      item.getId())
                .withValue("title",             item.getTitle())
                .withValue("url",               item.getUrl())
                .withValue("photo_url",         item.getPhotoUrl())
                .withValue("has_video",         (item.hasVideo()) ? 1 : 0)
                .withValue("orderr",             item.getOrder());
        // Marks the operation as a point where the provider may yield the database to other
        // threads during a long batch.
        builder.withYieldAllowed(true);
        return builder.build();
    }


    /**
     * Rewrites the row whose _id and category_id both match. category_id itself is not among the
     * written values, so it stays as it was.
     */
    private static ContentProviderOperation prepareUpdateOperation(SliderPOJO item, int categoryID){
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(CONTENT_URI)
                .withValue("_id",                      item.getId())
                .withValue("id_link",           item.getIdLink())
                .withValue("title",             item.getTitle())
                .withValue("url",               item.getUrl())
                .withValue("photo_url",         item.getPhotoUrl())
                .withValue("has_video",         (item.hasVideo()) ? 1 : 0)
                .withValue("orderr",             item.getOrder());

        builder.withSelection("_id=? AND category_id= ?",
                new String[]{String.valueOf(item.getId()), String.valueOf(categoryID)});

        builder.withYieldAllowed(true);
        return builder.build();
    }


    /**
     * Deletes this category's slider rows before inserting, and the delete runs outside the
     * batch: if the batch then fails, the category stays empty and false is returned. An empty
     * list simply clears the category.
     */
    public static boolean saveList(ContentResolver contentResolver, SliderPOJO.List items, int categoryID) {
        boolean ok;
        try {
            contentResolver.delete(CONTENT_URI, "category_id=?",
                    new String[]{String.valueOf(categoryID)});

            ArrayList<ContentProviderOperation> batchOperations = new ArrayList<ContentProviderOperation>();
            for (SliderPOJO item : items) {
                batchOperations.add(prepareInsertOperation(item, categoryID));
            }
            // The authority string has to name the provider behind these URIs, otherwise
            // applyBatch throws and the method returns false.
            contentResolver.applyBatch("pl.pelbetro.mobile", batchOperations);
            ok = true;
        } catch (Exception e) {
            // Any exception, including one from the delete or a null items list, is swallowed
            // without logging, so callers only see false.
            ok = false;
        }
        return ok;
    }

    /**
     * No selection is given, so rows of every category are removed.
     */
    public static void truncate(ContentResolver contentResolver){
        contentResolver.delete(CONTENT_URI, null, null);
    }
}
