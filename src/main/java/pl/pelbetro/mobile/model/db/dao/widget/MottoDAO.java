/*
 * Holds a single motto through the app's content provider. saveMotto empties the table and then
 * inserts the given motto with the category passed in. getMotto returns the first row found, so
 * callers see at most one motto.
 */
package pl.pelbetro.mobile.model.db.dao.widget;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.pojo.widget.MottoPOJO;

public class MottoDAO {
    private static final Uri CONTENT_URI = PelbetroContract.Motto.CONTENT_URI;

    public static MottoPOJO getMotto(ContentResolver contentResolver) {
        // There is no selection, so the first row of the whole table is returned whatever its
        // category; a null cursor or an empty table gives null.
        Cursor cursor = contentResolver.query(CONTENT_URI, PelbetroContract.Motto.PROJECTION_ALL, null, null, null);
        if (null != cursor) {
            MottoPOJO mottoPOJO = cursor.moveToFirst() ? parseCursorToPOJO(cursor) : null;
            cursor.close();
            return mottoPOJO;
        }
        return null;
    }
    public static MottoPOJO parseCursorToPOJO(Cursor cursor) {
        MottoPOJO mottoPOJO;
        try {
            mottoPOJO = new MottoPOJO();
            // Columns are read by position in the order of Motto.PROJECTION_ALL, and any read
            // failure returns null.
            mottoPOJO.setId(cursor.getInt(0))
                    .setWidgetCategoryId(cursor.getInt(1))
                    .setText(cursor.getString(2))
                    .setAuthor(cursor.getString(3))
                    .setUpvote(cursor.getInt(4))
                    .setDownvote(cursor.getInt(5))
                    .setOpinionUrl(cursor.getString(6))
                    .setOpinionCount(cursor.getInt(7))
                    .setAnswered(cursor.getInt(8))
                    .setOption(cursor.getInt(9));
        } catch (Exception e) {
            return null;
        }
        return mottoPOJO;
    }
    private static ContentProviderOperation prepareInsertOperation(MottoPOJO mottoPOJO, int widgetCategoryId) {
        return ContentProviderOperation.newInsert(CONTENT_URI)
                .withValue("_id", mottoPOJO.getId())
                .withValue("category_id", widgetCategoryId)
                .withValue("text", mottoPOJO.getText())
                .withValue("author", mottoPOJO.getAuthor())
                .withValue("upvote", mottoPOJO.getUpvote())
                .withValue("downvote", mottoPOJO.getDownvote())
                .withValue("opinion_url", mottoPOJO.getOpinionUrl())
                .withValue("opinion_count", mottoPOJO.getOpinionCount())
                .withValue("answered", mottoPOJO.getAnswered())
                .withValue("option", mottoPOJO.getOption())
                .withYieldAllowed(true)
                .build();
    }
    public static boolean saveMotto(ContentResolver contentResolver, MottoPOJO listPOJO, int widgetCategoryId) {
        try {
            ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
            // Every motto in all categories is deleted, outside the batch, before the insert. A
            // successful save leaves exactly one row; a failed insert leaves the table empty and
            // returns false.
            truncate(contentResolver);
            operationList.add(prepareInsertOperation(listPOJO, widgetCategoryId));
            contentResolver.applyBatch("pl.pelbetro.mobile", operationList);
        } catch (Exception e) {
            return false;
        }
        return true;
    }
    public static void truncate(ContentResolver contentResolver) {
        contentResolver.delete(CONTENT_URI, null, null);
    }
}
