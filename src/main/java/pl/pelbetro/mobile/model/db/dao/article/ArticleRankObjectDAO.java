/*
 * Keeps the ranked objects attached to an article in sync through a ContentResolver, turning rows
 * into ArticleRankObjectPOJO and back. getArticleRankObjects loads one article's rows keyed by
 * their index column. saveList reads those rows to learn which indices were stored, then submits
 * one batch that first deletes the article's rows and then inserts the given list. A new row at an
 * index whose old row had stored above 0 is written with stored 1. truncate removes rows across
 * all articles, either all of them or only those with stored 0.
 */
package pl.pelbetro.mobile.model.db.dao.article;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseArray;

import java.util.ArrayList;

import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.pojo.article.ArticleRankObjectPOJO;

public class ArticleRankObjectDAO {

    private static final Uri CONTENT_URI = PelbetroContract.ArticleRankObject.CONTENT_URI;

    /**
     * Keys are taken from the index column, so for duplicate indices the last row read wins. Rows
     * that fail to parse are skipped, and a null cursor leaves the array empty.
     */
    public static SparseArray<ArticleRankObjectPOJO> getArticleRankObjects(ContentResolver contentResolver,
                                                                           int articleId) {
        SparseArray<ArticleRankObjectPOJO> rankObjects = new SparseArray<>();
        final Cursor cursor = contentResolver.query(
                ArticleRankObjectDAO.CONTENT_URI,
                PelbetroContract.ArticleRankObject.PROJECTION_ALL,
                "article_id=?",
                new String[]{String.valueOf(articleId)},
                null
        );
        ArticleRankObjectPOJO result;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                result = parseCursorToPOJO(cursor);
                if (result != null) {
                    rankObjects.put(result.getIndex(), result);
                }
            }
            cursor.close();
        }
        return rankObjects;
    }

    /**
     * Columns 0 to 10 are read by position in the order of ArticleRankObject.PROJECTION_ALL. rank
     * and rating are read as strings, and only the first two columns and stored are read as ints.
     * Any exception yields null without logging.
     */
    private static ArticleRankObjectPOJO parseCursorToPOJO(Cursor cursor) {
        ArticleRankObjectPOJO articleRankObjectPOJO = null;
        try {
            articleRankObjectPOJO = new ArticleRankObjectPOJO();
            articleRankObjectPOJO.setArticleId(cursor.getInt(0))
                    .setIndex(cursor.getInt(1))
                    .setRank(cursor.getString(2))
                    .setName(cursor.getString(3))
                    .setAddress(cursor.getString(4))
                    .setCity(cursor.getString(5))
                    .setRating(cursor.getString(6))
                    .setUrlBase(cursor.getString(7))
                    .setUrlRate(cursor.getString(8))
                    .setUrlLogo(cursor.getString(9))
                    .setStored(cursor.getInt(10));
            return articleRankObjectPOJO;
        } catch (Exception e) {
            articleRankObjectPOJO = null;
        }
        return articleRankObjectPOJO;
    }

    /**
     * fullDelete selects every row of the article; otherwise only rows with stored 0 are selected.
     * saveList always passes true.
     */
    private static ContentProviderOperation prepareDeleteAllOperation(int articleId, boolean fullDelete) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(CONTENT_URI);
        if (fullDelete) {
            builder.withSelection("article_id=?", new String[]{String.valueOf(articleId)});
        } else {
            builder.withSelection("article_id=? AND stored= ?", new String[]{String.valueOf(articleId), "0"});
        }
        return builder.build();
    }

    /**
     * The POJO's urlBase is written to the url column and urlRate to url_rate. A true stored
     * argument writes 1; otherwise the POJO's own stored value is kept.
     */
    private static ContentProviderOperation prepareInsertOperation(ArticleRankObjectPOJO articleRankObjectPOJO, boolean stored) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(CONTENT_URI)
                .withValue("article_id", articleRankObjectPOJO.getArticleId())
                .withValue("indeks", articleRankObjectPOJO.getIndex())
                .withValue("rank", articleRankObjectPOJO.getRank())
                .withValue("name", articleRankObjectPOJO.getName())
                .withValue("address", articleRankObjectPOJO.getAddress())
                .withValue("city", articleRankObjectPOJO.getCity())
                .withValue("rating", articleRankObjectPOJO.getRating())
                .withValue("url", articleRankObjectPOJO.getUrlBase())
                .withValue("url_rate", articleRankObjectPOJO.getUrlRate())
                .withValue("url_logo", articleRankObjectPOJO.getUrlLogo())
                .withValue("stored", (stored ? 1 : articleRankObjectPOJO.getStored()));
        return builder.build();
    }

    /**
     * The article id for the lookup and the delete comes from the entry at position 0, so every
     * entry should belong to that article. The method returns false on any exception, from the
     * query, a null entry or applyBatch; otherwise it returns true. With an empty array no lookup
     * or delete happens and an empty batch is sent.
     */
    public static boolean saveList(ContentResolver contentResolver, SparseArray<ArticleRankObjectPOJO> rankObjects) {
        int size = rankObjects.size();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        boolean result = true;
        try {
            final SparseArray<ArticleRankObjectPOJO> currentRankObjects;
            if (size == 0) {
                currentRankObjects = new SparseArray<>();
            } else {
                // The current rows must be read before the batch is built, because the batch
                // deletes them.
                currentRankObjects = getArticleRankObjects(contentResolver, rankObjects.valueAt(0).getArticleId());
            }
            if (currentRankObjects.size() > 0) {
                ContentProviderOperation operation = prepareDeleteAllOperation(rankObjects.valueAt(0).getArticleId(), true);
                // Applied in the same batch as the inserts, only after all of them are prepared.
                operations.add(operation);
            }
            ArticleRankObjectPOJO temp;
            for (int i = 0; i < size; ++i) {
                // get(i) looks up by key, so the array must be keyed 0 to size-1. A missing key
                // gives null, the getIndex call throws, and the method returns false.
                temp = rankObjects.get(i);
                // For example, if the old row at index 4 had stored 2 and the new entry at index 4
                // has stored 0, the new row gets stored 1. At index 6 with no old row, the entry's
                // own stored value is written.
                operations.add(prepareInsertOperation(temp, (currentRankObjects.get(temp.getIndex()) != null && currentRankObjects.get(temp.getIndex()).getStored() > 0)));
            }
            // Operations go to authority pl.pelbetro.mobile in list order, with the delete ahead
            // of the inserts.
            contentResolver.applyBatch("pl.pelbetro.mobile", operations);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Works on the whole table rather than one article. fullDelete removes everything; otherwise
     * only rows with stored 0 are removed.
     */
    public static void truncate(ContentResolver contentResolver, boolean fullDelete) {
        if (fullDelete) {
            contentResolver.delete(CONTENT_URI, null, null);
        } else {
            contentResolver.delete(CONTENT_URI,
                    "stored=?",
                    new String[]{String.valueOf(0)});
        }
    }


}
