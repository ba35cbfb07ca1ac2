/*
 * Persists an article's rank entries through a ContentResolver, mapping each row to an
 * ArticleRankPOJO. getArticleRanks loads one article's rows keyed by their index column. saveList
 * uses that result to carry the stored flag over, then sends one batch that deletes the article's
 * rows and inserts the new list. truncate removes either all rows or only those with stored 0, for
 * every article.
 */
package pl.pelbetro.mobile.model.db.dao.article;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseArray;

import java.util.ArrayList;

import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.pojo.article.ArticleRankPOJO;

public class ArticleRankDAO {

    private static final Uri CONTENT_URI = PelbetroContract.ArticleRank.CONTENT_URI;

    /**
     * Keys come from the index column, so a later row with the same index replaces an earlier one.
     * Rows that fail to parse are left out, and a null cursor gives an empty array.
     */
    public static SparseArray<ArticleRankPOJO> getArticleRanks(ContentResolver contentResolver,
                                                               int articleId) {
        SparseArray<ArticleRankPOJO> ranks = new SparseArray<>();
        final Cursor cursor = contentResolver.query(
                ArticleRankDAO.CONTENT_URI,
                PelbetroContract.ArticleRank.PROJECTION_ALL,
                "article_id=?",
                new String[]{String.valueOf(articleId)},
                null
        );
        ArticleRankPOJO result;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                result = parseCursorToPOJO(cursor);
                if (result != null) {
                    ranks.put(result.getIndex(), result);
                }
            }
            cursor.close();
        }
        return ranks;
    }

    /**
     * Columns 0 to 7 are read by position in the order of ArticleRank.PROJECTION_ALL, starting
     * with article_id because no row id is read. Any exception silently yields null, which
     * getArticleRanks skips.
     */
    private static ArticleRankPOJO parseCursorToPOJO(Cursor cursor) {
        ArticleRankPOJO articleRankPOJO = null;
        try {
            articleRankPOJO = new ArticleRankPOJO();
            articleRankPOJO.setArticleId(cursor.getInt(0))
                    .setIndex(cursor.getInt(1))
                    .setRank(cursor.getInt(2))
                    .setName(cursor.getString(3))
                    .setCategory(cursor.getString(4))
                    .setAddress(cursor.getString(5))
                    .setUrlRank(cursor.getString(6))
                    .setStored(cursor.getInt(7));
            return articleRankPOJO;
        } catch (Exception e) {
            articleRankPOJO = null;
        }
        return articleRankPOJO;
    }

    /**
     * With fullDelete true the selection matches all rows of the article; with false it matches
     * only rows with stored 0. saveList passes true.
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
     * When stored is true, 1 is written; when it is false, the POJO's own stored value is written.
     * The argument can therefore raise the flag but never lower it.
     */
    private static ContentProviderOperation prepareInsertOperation(ArticleRankPOJO articleRankPOJO, boolean stored) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(CONTENT_URI)
                .withValue("article_id", articleRankPOJO.getArticleId())
                .withValue("indeks", articleRankPOJO.getIndex())
                .withValue("rank", articleRankPOJO.getRank())
                .withValue("name", articleRankPOJO.getName())
                .withValue("category", articleRankPOJO.getCategory())
                .withValue("address", articleRankPOJO.getAddress())
                .withValue("url_rank", articleRankPOJO.getUrlRank())
                .withValue("stored", (stored ? 1 : articleRankPOJO.getStored()));
        return builder.build();
    }

    /**
     * The article id used for both the lookup and the delete comes from the entry at position 0,
     * so all entries are expected to share it. Any exception returns false, including a null entry
     * met in the loop.
     */
    public static boolean saveList(ContentResolver contentResolver, SparseArray<ArticleRankPOJO> ranks) {
        int size = ranks.size();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        boolean result = true;
        try {
            final SparseArray<ArticleRankPOJO> currentRanks;
            if (size == 0) {
                currentRanks = new SparseArray<>();
            } else {
                currentRanks = getArticleRanks(contentResolver, ranks.valueAt(0).getArticleId());
            }
            if (currentRanks.size() > 0) {
                ContentProviderOperation operation = prepareDeleteAllOperation(ranks.valueAt(0).getArticleId(), true);
                // Same batch as the inserts, applied before them.
                operations.add(operation);
            }
            ArticleRankPOJO temp;
            for (int i = 0; i < size; ++i) {
                // get(i) reads by key, unlike valueAt, so entries must be keyed 0 to size-1. A gap
                // gives null, and the following getIndex call throws, which ends in false.
                temp = ranks.get(i);
                // For example, old index 1 with stored 1 and new index 1 with stored 0 is inserted
                // with stored 1. An index with no old row keeps the new entry's value.
                operations.add(prepareInsertOperation(temp, (currentRanks.get(temp.getIndex()) != null && currentRanks.get(temp.getIndex()).getStored() > 0)));
            }
            // The delete is first in the list, so it runs before the inserts in the batch sent to
            // pl.pelbetro.mobile.
            contentResolver.applyBatch("pl.pelbetro.mobile", operations);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Not limited to one article: with fullDelete the whole table is cleared; otherwise only rows
     * with stored 0 are removed.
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
