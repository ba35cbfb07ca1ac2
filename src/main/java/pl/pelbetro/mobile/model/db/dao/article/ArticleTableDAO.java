/*
 * Reads and writes the tables attached to one article through the app's content provider.
 * getArticleTables queries rows by article id and turns each cursor row into a POJO keyed by its
 * index, skipping rows that fail to parse. saveList first reads what is already stored for the
 * article. When rows exist, it queues a delete of all of them ahead of the new inserts in one
 * batch, and it copies the stored flag across per index so a refresh does not clear it. truncate
 * empties the table and can spare stored rows.
 */
package pl.pelbetro.mobile.model.db.dao.article;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseArray;

import java.util.ArrayList;

import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.pojo.article.ArticleTablePOJO;

public class ArticleTableDAO {
    private static final Uri CONTENT_URI = PelbetroContract.ArticleTable.CONTENT_URI;

    public static SparseArray<ArticleTablePOJO> getArticleTables(ContentResolver contentResolver, int articleId) {
        SparseArray<ArticleTablePOJO> articleTables = new SparseArray<>();
        // A null cursor from the resolver yields an empty array rather than an error.
        Cursor cursor = contentResolver.query(CONTENT_URI, PelbetroContract.ArticleTable.PROJECTION_ALL, "article_id=?", new String[]{String.valueOf(articleId)}, null);
        if (null != cursor) {
            while (cursor.moveToNext()) {
                ArticleTablePOJO articleTablePOJO = parseCursorToPOJO(cursor);
                if (articleTablePOJO != null) {
                    // Rows are keyed by index, so two rows with the same index leave only the
                    // later one.
                    articleTables.put(articleTablePOJO.getIndex(), articleTablePOJO);
                }
            }
            cursor.close();
        }
        return articleTables;
    }
    private static ArticleTablePOJO parseCursorToPOJO(Cursor cursor) {
        ArticleTablePOJO articleTablePOJO;
        try {
            articleTablePOJO = new ArticleTablePOJO();
            // Columns are read by position, so they must follow the order of
            // ArticleTable.PROJECTION_ALL.
            articleTablePOJO.setArticleId(cursor.getInt(0))
                    .setIndex(cursor.getInt(1))
                    .setCaption(cursor.getString(2))
                    .setTableContent(cursor.getString(3))
                    .setFooter(cursor.getString(4))
                    .setStored(cursor.getInt(5));
        } catch (Exception e) {
            // Any read failure, such as a value the cursor cannot convert, gives null, and
            // getArticleTables then skips that row instead of failing the whole read.
            return null;
        }
        return articleTablePOJO;
    }
    /**
     * @param articleId    ArticleId to remove
     * @param deleteStored delete also stored values
     */
    private static ContentProviderOperation prepareDeleteAllOperation(int articleId, boolean deleteStored) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(CONTENT_URI);
        if (deleteStored) {
            // Matches every row of the article whatever its stored flag; saveList uses this form
            // because it writes the flag back itself on insert.
            builder.withSelection("article_id=?", new String[]{String.valueOf(articleId)});
        } else {
            // saved articles are excluded
            builder.withSelection("article_id=? AND stored= ?", new String[]{String.valueOf(articleId), "0"});
        }
        return builder.build();
    }
    private static ContentProviderOperation prepareInsertOperation(ArticleTablePOJO tablePOJO, boolean stored) {
        return ContentProviderOperation.newInsert(CONTENT_URI)
                .withValue("article_id", tablePOJO.getArticleId())
                .withValue("indeks", tablePOJO.getIndex())
                .withValue("caption", tablePOJO.getCaption())
                .withValue("table_content", tablePOJO.getTableContent())
                .withValue("footer", tablePOJO.getFooter())
                .withValue("stored", (stored) ? 1 : tablePOJO.getStored())
                .build();
    }
    public static boolean saveList(ContentResolver contentResolver, SparseArray<ArticleTablePOJO> articleTables) {
        int count = articleTables.size();
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
        try {
            // Only the first entry's article id is looked up, so the array is expected to hold
            // rows of a single article. An empty array skips both the query and the delete, and an
            // empty batch is applied.
            SparseArray<ArticleTablePOJO> existsDummyRecord = (count == 0) ? new SparseArray<ArticleTablePOJO>() : getArticleTables(contentResolver, articleTables.valueAt(0).getArticleId());
            if (existsDummyRecord.size() > 0) {// db already contains record, update it
                ContentProviderOperation contentProviderOperation = prepareDeleteAllOperation(articleTables.valueAt(0).getArticleId(), true);
                // Same batch as the inserts, applied before them.
                operationList.add(contentProviderOperation);
            }
            for (int i = 0; i < count; i++) {
                ArticleTablePOJO current = articleTables.get(i);
                // The old row with the same index, or null when the article had no row at that
                // index.
                ArticleTablePOJO storedTablePOJO = existsDummyRecord.get(current.getIndex());
                operationList.add(
                        prepareInsertOperation(current, (storedTablePOJO != null && storedTablePOJO.getStored() > 0)));
            }
            // The delete and the inserts go to the provider in one applyBatch call. Any exception,
            // here or while building the operations, is swallowed and reported as false.
            contentResolver.applyBatch("pl.pelbetro.mobile", operationList);
        } catch (Exception e) {
            return false;
        }
        return true;
    }
    /**
     * Deletes article tables from db
     * @param removeStored delete also stored articles
     */
    public static void truncate(ContentResolver contentResolver, boolean removeStored) {
        if (removeStored) {
            // A null selection removes every row, stored or not.
            contentResolver.delete(CONTENT_URI, null, null);
        } else {
            // Only rows with stored 0 are removed, so tables of stored articles survive.
            contentResolver.delete(CONTENT_URI, "stored=?", new String[]{String.valueOf(0)});
        }
    }
}
