/*
 * Caches TV news items in a content-provider table and reads them back. getTVNews queries one row
 * by _id and leaves the mapping to parseCursorToPOJO, which reads thirteen columns by position.
 * saveList replaces a category's rows: it deletes them by category_id through a direct resolver
 * call, then sends one batch holding an insert for each item. The insert and update builders write
 * the same thirteen columns. The update also matches on both _id and category_id, and truncate
 * clears the whole table.
 */
package pl.pelbetro.mobile.model.db.dao.widget;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.pojo.widget.TVNewsPOJO;

public class TVNewsDAO {


    /**
     * The single target URI for the query, the deletes and the batch operations in this class.
     */
    private static final Uri CONTENT_URI = PelbetroContract.TVNews.CONTENT_URI;

    public static TVNewsPOJO getTVNews(ContentResolver contentResolver, int widgetId) {
        TVNewsPOJO item = null;
        // Although the parameter is named widgetId, it is compared with the _id column, and the
        // first matching row wins.
        Cursor resolverCursor = contentResolver.query(
                CONTENT_URI, PelbetroContract.TVNews.PROJECTION_ALL, "_id=?",
                new String[]{String.valueOf(widgetId)}, null);

        if (resolverCursor != null) {
            if (resolverCursor.moveToFirst()) {
                item = parseCursorToPOJO(resolverCursor);
            }
            // The parser never throws, so this close runs whenever the resolver returned a
            // non-null cursor.
            resolverCursor.close();
        }

        return item;
    }


    /**
     * Maps the cursor's current row by index 0 to 12, so the cursor must carry the columns in
     * exactly this order. Exceptions are dropped without logging and produce null.
     */
    public static TVNewsPOJO parseCursorToPOJO(Cursor cursor) {
        TVNewsPOJO item;
        try {
            item = new TVNewsPOJO();
            // is_new is passed through as a raw int. is_sponsored becomes true only when it equals
            // 1, so a stored 2 reads back as false.
            item.setId(cursor.getInt(0))
                    .setWidgetCategoryId(cursor.getInt(1))
                    .setUrl(cursor.getString(2))
                    .setTitle(cursor.getString(3))
                    .setViews(cursor.getInt(4))
                    .setAuthor(cursor.getString(5))
                    .setPhotoUrl(cursor.getString(6))
                    .setCommentsNumber(cursor.getInt(7))
                    .setPublicateDate(cursor.getString(8))
                    .setVideoPreviewUrl(cursor.getString(9))
                    .setIsNew(cursor.getInt(10))
                    .setIsSponsored((cursor.getInt(11)==1))
                    .setSponsoredLabel(cursor.getString(12));
        } catch (Exception e) {
            item = null;
        }
        return item;
    }


    /**
     * Copies every field into an insert. category_id comes from the argument and _id from the
     * item, so row ids follow the item ids. is_sponsored is written as 1 or 0, which the equals-1
     * read in the parser turns back into the same boolean.
     */
    private static ContentProviderOperation prepareInsertOperation(TVNewsPOJO item, int categoryID){
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(CONTENT_URI)
                .withValue("category_id",         categoryID)
                .withValue("_id",                      item.getId())
                .withValue("url",               item.getUrl())
                .withValue("title",             item.getTitle())
                .withValue("views",             item.getViews())
                .withValue("author", item.getAuthor())
                .withValue("photo_url",         item.getPhotoUrl())
                .withValue("comments_number",   item.getCommentsNumber())
                .withValue("publicate_date",     item.getPublicateDate())
                .withValue("video_preview_url",    item.getVideoPreviewUrl())
                .withValue("is_new",     item.getIsNew())
                .withValue("is_sponsored",     (item.getIsSponsored() ? 1 : 0))
                .withValue("sponsored_label",     item.getSponsoredLabel());
        // Lets the provider yield the database to other threads at this operation while the batch
        // is running.
        builder.withYieldAllowed(true);
        return builder.build();
    }


    /**
     * Writes the same columns as the insert, category_id included, to the row whose _id and
     * category_id both match. A row with that _id in another category is not touched.
     */
    private static ContentProviderOperation prepareUpdateOperation(TVNewsPOJO item, int categoryID){
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(CONTENT_URI)
                .withValue("category_id",         categoryID)
                .withValue("_id",                      item.getId())
                .withValue("url",               item.getUrl())
                .withValue("title",             item.getTitle())
                .withValue("views",             item.getViews())
                .withValue("author", item.getAuthor())
                .withValue("photo_url",         item.getPhotoUrl())
                .withValue("comments_number",   item.getCommentsNumber())
                .withValue("publicate_date",     item.getPublicateDate())
                .withValue("video_preview_url",    item.getVideoPreviewUrl())
                .withValue("is_new",     item.getIsNew())
                .withValue("is_sponsored",     (item.getIsSponsored() ? 1 : 0))
                .withValue("sponsored_label",     item.getSponsoredLabel());

        builder.withSelection("_id=? AND category_id= ?",
                new String[]{String.valueOf(item.getId()), String.valueOf(categoryID)});

        builder.withYieldAllowed(true);
        return builder.build();
    }


    /**
     * Only this category's rows are cleared before the batch, and the clear is not
     * undone if the batch throws. Failure is reported only as false.
     */
    public static boolean saveList(ContentResolver contentResolver, TVNewsPOJO.List items, int categoryID) {
        boolean ok;
        try {
            contentResolver.delete(CONTENT_URI, "category_id=?",
                    new String[]{String.valueOf(categoryID)});

            ArrayList<ContentProviderOperation> batchOperations = new ArrayList<ContentProviderOperation>();
            // A null items list throws here, after the delete has already run, and the result is
            // false.
            for (TVNewsPOJO item : items) {
                batchOperations.add(prepareInsertOperation(item, categoryID));
            }
            // The authority must match the provider that serves this URI, or applyBatch throws.
            contentResolver.applyBatch("pl.pelbetro.mobile", batchOperations);
            ok = true;
        } catch (Exception e) {
            // The exception is swallowed without logging, so the cause of a failure is lost to the
            // caller.
            ok = false;
        }
        return ok;
    }

    public static void truncate(ContentResolver contentResolver){
        // A null selection deletes the rows of every category, not just one.
        contentResolver.delete(CONTENT_URI, null, null);
    }
}
