/*
 * Stores contest teasers per widget category through the app's content provider. saveList replaces
 * one category's teasers: it deletes them directly, then inserts the new list in a batch. getList
 * reads a category back in display order, and getContestTeaserItem fetches a single teaser by id.
 * Cursor rows become POJOs by column position, and unreadable rows are dropped as null.
 */
package pl.pelbetro.mobile.model.db.dao.widget;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.pojo.widget.ContestTeaserPOJO;

public class ContestTeaserDAO {
    private static final Uri CONTENT_URI = PelbetroContract.ContestTeaser.CONTENT_URI;

    public static ContestTeaserPOJO getContestTeaserItem(ContentResolver contentResolver, int id) {
        // The filter is _id alone, so when the same id exists under two categories, the first row
        // the provider returns is used; a null cursor or no match gives null.
        Cursor cursor = contentResolver.query(CONTENT_URI, PelbetroContract.ContestTeaser.PROJECTION_ALL, "_id=?", new String[]{String.valueOf(id)}, null);
        if (null != cursor) {
            ContestTeaserPOJO teaserPOJO = cursor.moveToFirst() ? parseCursorToPOJO(cursor) : null;
            cursor.close();
            return teaserPOJO;
        }
        return null;
    }

    public static ArrayList<ContestTeaserPOJO> getList(ContentResolver contentResolver, int categoryId) {
        // Teasers come back sorted by the orderr column in ascending order, and a null cursor
        // yields an empty list.
        Cursor cursor = contentResolver.query(CONTENT_URI, PelbetroContract.ContestTeaser.PROJECTION_ALL, "category_id=?", new String[]{String.valueOf(categoryId)}, "orderr ASC");
        ArrayList<ContestTeaserPOJO> resultList = new ArrayList<>();
        if (null != cursor) {
            while (cursor.moveToNext()) {
                ContestTeaserPOJO dstCtrPOJO = parseCursorToPOJO(cursor);
                // Rows that failed to parse are left out, so the list can be shorter than the
                // cursor.
                if (dstCtrPOJO != null) {
                    resultList.add(dstCtrPOJO);
                }
            }
            cursor.close();
        }
        return resultList;
    }
    public static ContestTeaserPOJO parseCursorToPOJO(Cursor cursor) {
        ContestTeaserPOJO contestTeaserPOJO;
        try {
            // Columns are read by position and must match the order of
            // ContestTeaser.PROJECTION_ALL.
            contestTeaserPOJO = new ContestTeaserPOJO()
                    .setId(cursor.getInt(0))
                    .setWidgetCategoryId(cursor.getInt(1))
                    .setTitle(cursor.getString(2))
                    .setReward(cursor.getString(3))
                    .setDate(cursor.getString(4))
                    .setUrl(cursor.getString(5))
                    .setPhotoUrl(cursor.getString(6))
                    .setActive(cursor.getInt(7) != 0)
                    .setColor(cursor.getString(8))
                    .setOrder(cursor.getInt(9))
                    .setEnded(cursor.getInt(10) != 0);
        } catch (Exception e) {
            e.printStackTrace();
            // A failed row is logged and returned as null for the caller to skip.
            return null;
        }
        return contestTeaserPOJO;
    }
    private static ContentProviderOperation prepareInsertOperation(ContestTeaserPOJO contestTeaserPOJO, int widgetCategoryId) {
        return ContentProviderOperation.newInsert(CONTENT_URI)
                .withValue("category_id", widgetCategoryId)
                .withValue("_id", contestTeaserPOJO.getId())
                .withValue("title", contestTeaserPOJO.getTitle())
                .withValue("reward", contestTeaserPOJO.getReward())
                .withValue("date", contestTeaserPOJO.getDate())
                .withValue("url", contestTeaserPOJO.getUrl())
                .withValue("photo_url", contestTeaserPOJO.getPhotoUrl())
                .withValue("active", contestTeaserPOJO.getActive() ? 1 : 0)
                .withValue("color", contestTeaserPOJO.getColor())
                .withValue("orderr", contestTeaserPOJO.getOrder())
                .withValue("ended", contestTeaserPOJO.getEnded() ? 1 : 0)
                .withYieldAllowed(true)
                .build();
    }
    private static ContentProviderOperation prepareUpdateOperation(ContestTeaserPOJO contestTeaserPOJO, int widgetCategoryId) {
        ContentProviderOperation.Builder builder;
        builder = ContentProviderOperation.newUpdate(CONTENT_URI)
                .withValue("category_id", widgetCategoryId)
                .withValue("_id", contestTeaserPOJO.getId())
                .withValue("title", contestTeaserPOJO.getTitle())
                .withValue("reward", contestTeaserPOJO.getReward())
                .withValue("date", contestTeaserPOJO.getDate())
                .withValue("url", contestTeaserPOJO.getUrl())
                .withValue("photo_url", contestTeaserPOJO.getPhotoUrl())
                .withValue("active", contestTeaserPOJO.getActive() ? 1 : 0)
                .withValue("color", contestTeaserPOJO.getColor())
                .withValue("orderr", contestTeaserPOJO.getOrder())
                .withValue("ended", contestTeaserPOJO.getEnded() ? 1 : 0);
        // The selection uses both _id and category_id, so only the teaser under the given category
        // is rewritten.
        builder.withSelection("_id=? AND category_id= ?", new String[]{String.valueOf(contestTeaserPOJO.getId()), String.valueOf(widgetCategoryId)});
        builder.withYieldAllowed(true);
        return builder.build();
    }
    /**
     * Clears this category's teasers, then inserts the list under widgetCategoryId. The delete
     * runs outside the batch, so a failed insert leaves the category empty. Returns false on any
     * exception.
     */
    public static boolean saveList(ContentResolver contentResolver, ContestTeaserPOJO.List list, int widgetCategoryId) {
        try {
            contentResolver.delete(CONTENT_URI, "category_id=?", new String[]{String.valueOf(widgetCategoryId)});
            ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
            // An empty list leaves the category cleared and sends an empty batch.
            for (ContestTeaserPOJO contestTeaserPOJO : list) {
                operationList.add(prepareInsertOperation(contestTeaserPOJO, widgetCategoryId));
            }
            contentResolver.applyBatch("pl.pelbetro.mobile", operationList);
        } catch (Exception e) {
            return false;
        }
        return true;
    }
    public static void truncate(ContentResolver contentResolver) {
        // A null selection clears teasers of every category.
        contentResolver.delete(CONTENT_URI, null, null);
    }
}
