/*
 * Stores movie premieres per widget category through the app's content provider. saveList replaces
 * a category's premieres: it deletes them directly and then inserts the new list in one batch.
 * getMoviePremiere reads a single premiere back by id. Cursor rows become POJOs by column
 * position, and a row that cannot be read gives null.
 */
package pl.pelbetro.mobile.model.db.dao.widget;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.pojo.widget.MoviePremierePOJO;

public class MoviePremiereDAO {
    private static final Uri CONTENT_URI = PelbetroContract.MoviePremieres.CONTENT_URI;

    public static MoviePremierePOJO getMoviePremiere(ContentResolver contentResolver, int id) {
        // The lookup filters on _id only, with no category, and returns null for a null cursor or
        // no match.
        Cursor cursor = contentResolver.query(CONTENT_URI, PelbetroContract.MoviePremieres.PROJECTION_ALL, "_id=?", new String[]{String.valueOf(id)}, null);
        if (null != cursor) {
            MoviePremierePOJO moviePremierePOJO = cursor.moveToFirst() ? parseCursorToPOJO(cursor) : null;
            cursor.close();
            return moviePremierePOJO;
        }
        return null;
    }
    public static MoviePremierePOJO parseCursorToPOJO(Cursor cursor) {
        MoviePremierePOJO moviePremierePOJO;
        try {
            moviePremierePOJO = new MoviePremierePOJO();
            // Columns are read by position and must follow the order of
            // MoviePremieres.PROJECTION_ALL; the comment count is read as text.
            moviePremierePOJO.setId(cursor.getInt(0))
                    .setWidgetCategoryId(cursor.getInt(1))
                    .setUrl(cursor.getString(2))
                    .setPhotoUrl(cursor.getString(3))
                    .setTitle(cursor.getString(4))
                    .setPremiereDate(cursor.getString(5))
                    .setCommentsNumber(cursor.getString(6));
        } catch (Exception e) {
            e.printStackTrace();
            // A failed read is logged and turned into null for the caller.
            return null;
        }
        return moviePremierePOJO;
    }
    private static ContentProviderOperation prepareInsertOperation(MoviePremierePOJO moviePremierePOJO, int widgetCategoryId) {
        return ContentProviderOperation.newInsert(CONTENT_URI)
                .withValue("category_id", widgetCategoryId)
                .withValue("_id", moviePremierePOJO.getId())
                .withValue("comments_number", moviePremierePOJO.getCommentsNumber())
                .withValue("premiere_date", moviePremierePOJO.getPremiereDate())
                .withValue("photo_url", moviePremierePOJO.getPhotoUrl())
                .withValue("url", moviePremierePOJO.getUrl())
                .withValue("title", moviePremierePOJO.getTitle())
                .withYieldAllowed(true)
                .build();
    }
    private static ContentProviderOperation prepareUpdateOperation(MoviePremierePOJO moviePremierePOJO, int widgetCategoryId) {
        ContentProviderOperation.Builder builder;
        builder = ContentProviderOperation.newUpdate(CONTENT_URI)
                .withValue("category_id", widgetCategoryId)
                .withValue("_id", moviePremierePOJO.getId())
                .withValue("comments_number", moviePremierePOJO.getCommentsNumber())
                .withValue("premiere_date", moviePremierePOJO.getPremiereDate())
                .withValue("photo_url", moviePremierePOJO.getPhotoUrl())
                .withValue("url", moviePremierePOJO.getUrl())
                .withValue("title", moviePremierePOJO.getTitle());
        // Both _id and category_id must match, so only the premiere under the given category
        // changes.
        builder.withSelection("_id=? AND category_id= ?", new String[]{String.valueOf(moviePremierePOJO.getId()), String.valueOf(widgetCategoryId)});
        builder.withYieldAllowed(true);
        return builder.build();
    }
    /**
     * Deletes this category's premieres, then inserts the list under widgetCategoryId. A failed
     * insert batch leaves the category empty. Returns false on any exception.
     */
    public static boolean saveList(ContentResolver contentResolver, MoviePremierePOJO.List list, int widgetCategoryId) {
        try {
            // The delete runs on its own before the batch, so other categories are untouched.
            contentResolver.delete(CONTENT_URI, "category_id=?", new String[]{String.valueOf(widgetCategoryId)});
            ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
            // An empty list clears the category and sends an empty batch, and any exception
            // returns false.
            for (MoviePremierePOJO pojo : list) {
                operationList.add(prepareInsertOperation(pojo, widgetCategoryId));
            }
            contentResolver.applyBatch("pl.pelbetro.mobile", operationList);
        } catch (Exception e) {
            return false;
        }
        return true;
    }
    public static void truncate(ContentResolver contentResolver) {
        // A null selection removes the premieres of every category.
        contentResolver.delete(CONTENT_URI, null, null);
    }
}
