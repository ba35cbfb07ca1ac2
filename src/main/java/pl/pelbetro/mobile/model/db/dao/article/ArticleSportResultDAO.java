/*
 * Reads and writes the sport-result rows of articles through a ContentResolver. A stored flag on
 * each row separates rows kept for saved articles from ordinary ones. Reads go by article id into
 * a SparseArray keyed by each row's index, and columns are parsed by position from PROJECTION_ALL.
 * saveList first reads the current rows, then sends one batch that deletes them and inserts the
 * new ones, carrying a set stored flag over by index. truncate and the delete builder take a flag
 * that decides whether rows with stored set are removed too.
 */
package pl.pelbetro.mobile.model.db.dao.article;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseArray;

import java.util.ArrayList;

import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.pojo.article.ArticleSportResultPOJO;

public class ArticleSportResultDAO {

    private static final Uri CONTENT_URI = PelbetroContract.ArticleSportResult.CONTENT_URI;

    /**
     * Returns the article's rows keyed by their index. A null cursor gives an empty array, rows
     * that fail to parse are left out, and a later row with the same index replaces an earlier one
     * through SparseArray.put.
     */
    public static SparseArray<ArticleSportResultPOJO> getArticleSportResult(ContentResolver contentResolver,
                                                                            int articleId) {
        SparseArray<ArticleSportResultPOJO> sparseArray = new SparseArray<>();
        Cursor cursor = contentResolver.query(CONTENT_URI, PelbetroContract.ArticleSportResult.PROJECTION_ALL, "article_id=?",
                new String[]{String.valueOf(articleId)}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ArticleSportResultPOJO pojo = parseCursorToPOJO(cursor);
                if (pojo != null) sparseArray.put(pojo.getIndex(), pojo);
            }
            cursor.close();
        }
        return sparseArray;
    }

    /**
     * True when at least one row with stored equal to 1 has the given value in logo_1 or logo_2. A
     * null cursor gives false.
     */
    public static boolean hasStoredArticleSportResultWithLogoLink(ContentResolver contentResolver, String shaHash) {
        boolean result = false;
        Cursor cursor = contentResolver.query(
                CONTENT_URI, PelbetroContract.ArticleSportResult.PROJECTION_ALL, "stored=? AND (logo_1=? OR logo_2=?)",
                new String[]{String.valueOf(1), String.valueOf(shaHash), String.valueOf(shaHash)}, null);
        if (cursor != null) {
            result = cursor.getCount() > 0;
            cursor.close();
        }
        return result;
    }

    /**
     * Reads columns by position, so the order must match
     * PelbetroContract.ArticleSportResult.PROJECTION_ALL. Any exception prints the trace and
     * yields null, which getArticleSportResult skips.
     */
    private static ArticleSportResultPOJO parseCursorToPOJO(Cursor cursor) {
        try {
            ArticleSportResultPOJO pojo = new ArticleSportResultPOJO();
            pojo.setArticleId(cursor.getInt(0))
                    .setIndex(cursor.getInt(1))
                    .setTeam1(cursor.getString(2))
                    .setTeam2(cursor.getString(3))
                    .setLogo1(cursor.getString(4))
                    .setLogo2(cursor.getString(5))
                    .setScore(cursor.getString(6))
                    .setScorePlus(cursor.getString(7))
                    .setDisciplineId(cursor.getInt(8))
                    .setTransmissionId(cursor.getInt(9))
                    .setShareUrl(cursor.getString(10))
                    .setUrl(cursor.getString(11))
                    .setStored(cursor.getInt(12));
            return pojo;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * With deleteStored the selection removes every row of the article. Without it, only rows
     * whose stored column is 0 are removed, so flagged rows survive.
     */
    private static ContentProviderOperation prepareDeleteAllOperation(int articleId, boolean deleteStored) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(CONTENT_URI);
        if (deleteStored) builder.withSelection("article_id=?", new String[]{String.valueOf(articleId)});
        else
            builder.withSelection("article_id=? AND stored= ?", new String[]{String.valueOf(articleId), String.valueOf(0)});
        return builder.build();
    }

    /**
     * setStored forces the stored column to 1. Otherwise the pojo's own value is written, so a
     * pojo already marked 1 stays 1.
     */
    private static ContentProviderOperation prepareInsertOperation(ArticleSportResultPOJO pojo, boolean setStored) {
        return ContentProviderOperation.newInsert(CONTENT_URI)
                .withValue("article_id", pojo.getArticleId())
                .withValue("indeks", pojo.getIndex())
                .withValue("team_1", pojo.getTeam1())
                .withValue("team_2", pojo.getTeam2())
                .withValue("logo_1", pojo.getLogo1())
                .withValue("logo_2", pojo.getLogo2())
                .withValue("score", pojo.getScore())
                .withValue("score_plus", pojo.getScorePlus())
                .withValue("discipline_id", pojo.getDisciplineId())
                .withValue("transmission_id", pojo.getTransmissionId())
                .withValue("share_url", pojo.getShareUrl())
                .withValue("url", pojo.getUrl())
                .withValue("stored", setStored ? 1 : pojo.getStored())
                .build();
    }

    /**
     * Replaces all rows of one article, taken from the first element, with the given ones while
     * keeping the stored flag of rows that had it. An empty array writes nothing and returns true.
     * Any failure returns false and keeps the old rows.
     */
    public static boolean saveList(ContentResolver contentResolver, SparseArray<ArticleSportResultPOJO> sparseArray) {
        int listSize = sparseArray.size();
        ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<>();
        try {
            // Existing rows are read before anything is deleted, so their stored flags are still
            // there to copy. An empty input skips the query and uses an empty array, so no delete
            // is queued and the batch is empty.
            SparseArray<ArticleSportResultPOJO> storedArray = listSize == 0 ? new SparseArray<ArticleSportResultPOJO>() :
                    getArticleSportResult(contentResolver, sparseArray.valueAt(0).getArticleId());
            if (storedArray.size() > 0) {
                ContentProviderOperation op = prepareDeleteAllOperation(sparseArray.valueAt(0).getArticleId(), true);
                // Same batch as the inserts, applied before them.
                contentProviderOperations.add(op);
            }
            for (int i = 0; i < listSize; i++) {
                ArticleSportResultPOJO t = sparseArray.get(i);
                // Old and new rows are matched by the item's own index. If the old row at index 3
                // had stored 1 and the new item at index 3 has stored 0, the inserted row gets 1.
                ArticleSportResultPOJO storedElement = storedArray.get(t.getIndex());
                boolean setStored = false;
                if (storedElement != null && storedElement.getStored() > 0) setStored = true;
                contentProviderOperations.add(prepareInsertOperation(t, setStored));
            }
            contentResolver.applyBatch("pl.pelbetro.mobile", contentProviderOperations);
        } catch (Exception e) {
            // Any exception, from the read or from applyBatch, ends here as false with nothing
            // logged.
            return false;
        }
        return true;
    }

    /**
     * With withStored true the whole table is emptied. With false, only rows whose stored column
     * is 0 are removed, which includes rows that ArticleStoredDAO.removeStored has set back to 0.
     */
    public static void truncate(ContentResolver contentResolver, boolean withStored) {
        if (withStored) contentResolver.delete(CONTENT_URI, null, null);
        else contentResolver.delete(CONTENT_URI, "stored=?", new String[]{String.valueOf(0)});
    }
}
