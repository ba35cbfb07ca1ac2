/*
 * Stores and loads the places linked to an article through a ContentResolver, mapping each row to
 * an ArticlePlaceRelatedPOJO. getArticlePlaceRelated returns the places in indeks order, keyed 0,
 * 1, 2 by position, which is the shape saveList expects when it reads entries by key. saveList
 * only inserts and never deletes. truncate is the only removal, and it empties the whole table.
 */
package pl.pelbetro.mobile.model.db.dao.article;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseArray;

import java.util.ArrayList;

import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.pojo.article.ArticlePlaceRelatedPOJO;

public class ArticlePlaceRelatedDAO {

    private static final Uri CONTENT_URI = PelbetroContract.ArticlePlaceRelated.CONTENT_URI;

    /**
     * Matches rows on related_article_id, not article_id. Keys come from a running counter that
     * starts at 0, so a row with indeks 7 that sorts third gets key 2. Each parse result is stored
     * exactly as returned.
     */
    public static SparseArray<ArticlePlaceRelatedPOJO> getArticlePlaceRelated(ContentResolver contentResolver,
                                                                             int articleId) {
        SparseArray<ArticlePlaceRelatedPOJO> places = new SparseArray<>();
        final Cursor cursor = contentResolver.query(
                ArticlePlaceRelatedDAO.CONTENT_URI,
                PelbetroContract.ArticlePlaceRelated.PROJECTION_ALL,
                "related_article_id=?",
                new String[]{String.valueOf(articleId)},
                "indeks ASC"
        );
        int index = 0;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                places.put(index++, parseCursorToPOJO(cursor));
            }
            cursor.close();
        }
        return places;
    }

    /**
     * Columns 0 to 5 are read by position in the order of ArticlePlaceRelated.PROJECTION_ALL. On
     * any exception the trace is printed and null is returned.
     */
    private static ArticlePlaceRelatedPOJO parseCursorToPOJO(Cursor cursor) {
        ArticlePlaceRelatedPOJO articlePlaceRelatedPOJO = null;
        try {
            articlePlaceRelatedPOJO = new ArticlePlaceRelatedPOJO();
            articlePlaceRelatedPOJO.setId(cursor.getInt(0))
                    .setRelatedArticleId(cursor.getInt(1))
                    .setIndex(cursor.getInt(2))
                    .setTitle(cursor.getString(3))
                    .setAddress(cursor.getString(4))
                    .setUrl(cursor.getString(5));
            return articlePlaceRelatedPOJO;
        } catch (Exception e) {
            e.printStackTrace();
            articlePlaceRelatedPOJO = null;
        }
        return articlePlaceRelatedPOJO;
    }

    /**
     * The POJO's id is written into _id, and its related article id into related_article_id.
     */
    private static ContentProviderOperation prepareInsertOperation(ArticlePlaceRelatedPOJO articlePlaceRelatedPOJO) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(CONTENT_URI)
                .withValue("_id", articlePlaceRelatedPOJO.getId())
                .withValue("related_article_id", articlePlaceRelatedPOJO.getRelatedArticleId())
                .withValue("indeks", articlePlaceRelatedPOJO.getIndex())
                .withValue("title", articlePlaceRelatedPOJO.getTitle())
                .withValue("address", articlePlaceRelatedPOJO.getAddress())
                .withValue("url", articlePlaceRelatedPOJO.getUrl());
        return builder.build();
    }

    /**
     * Entries are read with get(i), which looks up by key, so the array must be keyed 0 to size-1.
     * A missing key yields null, and the resulting exception makes this method return false. The
     * result becomes true only after applyBatch returns, and an empty array submits an empty
     * batch.
     */
    public static boolean saveList(ContentResolver contentResolver, SparseArray<ArticlePlaceRelatedPOJO> places) {
        int size = places.size();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        boolean result = false;
        try {
            for (int i = 0; i < size; ++i) {
                operations.add(prepareInsertOperation(places.get(i)));
            }
            contentResolver.applyBatch("pl.pelbetro.mobile", operations);
            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Deletes every row of the table, for all articles.
     */
    public static void truncate(ContentResolver contentResolver) {
        contentResolver.delete(CONTENT_URI, null, null);
    }

}
