/*
 * Reads and writes the videos attached to one article through the app's content provider.
 * getArticleVideos queries rows by article id and builds POJOs keyed by their index, dropping rows
 * that fail to parse. saveList reads the rows already held for the article, then sends one batch.
 * When rows exist, the batch starts with a delete of all of them, followed by inserts that keep
 * the stored flag of the old video at the same index. truncate empties the table and can spare
 * stored rows.
 */
package pl.pelbetro.mobile.model.db.dao.article;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseArray;

import java.util.ArrayList;

import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.pojo.article.ArticleVideoPOJO;

public class ArticleVideoDAO {
    private static final Uri CONTENT_URI = PelbetroContract.ArticleVideo.CONTENT_URI;

    public static SparseArray<ArticleVideoPOJO> getArticleVideos(ContentResolver contentResolver, int articleId) {
        SparseArray<ArticleVideoPOJO> articleTables = new SparseArray<>();
        // A null cursor from the resolver yields an empty array.
        Cursor cursor = contentResolver.query(CONTENT_URI, PelbetroContract.ArticleVideo.PROJECTION_ALL, "article_id=?", new String[]{String.valueOf(articleId)}, null);
        if (null != cursor) {
            while (cursor.moveToNext()) {
                ArticleVideoPOJO articleTablePOJO = parseCursorToPOJO(cursor);
                if (articleTablePOJO != null) {
                    // Rows are keyed by index, so a duplicate index keeps only the last row read.
                    articleTables.put(articleTablePOJO.getIndex(), articleTablePOJO);
                }
            }
            cursor.close();
        }
        return articleTables;
    }
    private static ArticleVideoPOJO parseCursorToPOJO(Cursor cursor) {
        ArticleVideoPOJO articleVideoPOJO;
        try {
            articleVideoPOJO = new ArticleVideoPOJO();
            // Columns are read by position and must follow the order of
            // ArticleVideo.PROJECTION_ALL; unlike the table rows, column 0 here is the video id.
            articleVideoPOJO.setId(cursor.getInt(0))
                    .setArticleId(cursor.getInt(1))
                    .setIndex(cursor.getInt(2))
                    .setDescription(cursor.getString(3))
                    .setAuthor(cursor.getString(4))
                    .setUrl(cursor.getString(5))
                    .setThumbUrl(cursor.getString(6))
                    .setRatio(cursor.getFloat(7))
                    .setStored(cursor.getInt(8));
        } catch (Exception e) {
            e.printStackTrace();
            // A failed row is logged and returned as null, and getArticleVideos leaves it out of
            // the result.
            return null;
        }
        return articleVideoPOJO;
    }
    /**
     * @param articleId    ArticleId to remove
     * @param deleteStored delete also stored values
     */
    private static ContentProviderOperation prepareDeleteAllOperation(int articleId, boolean deleteStored) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(CONTENT_URI);
        if (deleteStored) {
            // Covers stored rows too; saveList relies on this and restores the flag through the
            // inserts.
            builder.withSelection("article_id=?", new String[]{String.valueOf(articleId)});
        } else {
            // saved articles are excluded
            builder.withSelection("article_id=? AND stored= ?", new String[]{String.valueOf(articleId), "0"});
        }
        return builder.build();
    }
    private static ContentProviderOperation prepareInsertOperation(ArticleVideoPOJO videoPOJO, boolean stored) {
        return ContentProviderOperation.newInsert(CONTENT_URI)
                .withValue("video_id", videoPOJO.getId())
                .withValue("article_id", videoPOJO.getArticleId())
                .withValue("indeks", videoPOJO.getIndex())
                .withValue("description", videoPOJO.getDescription())
                .withValue("author", videoPOJO.getAuthor())
                .withValue("url_video", videoPOJO.getUrl())
                .withValue("url_thumb", videoPOJO.getThumbUrl())
                .withValue("ratio", videoPOJO.getRatio())
                .withValue("stored", (stored) ? 1 : videoPOJO.getStored())
                .build();
    }
    public static boolean saveList(ContentResolver contentResolver, SparseArray<ArticleVideoPOJO> articleVideoList) {
        int count = articleVideoList.size();
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
        try {
            // Only the first entry's article id is looked up, so all entries are expected to share
            // one article. An empty array skips the lookup and the delete and applies an empty
            // batch.
            SparseArray<ArticleVideoPOJO> existsDummyRecord = (count == 0) ? new SparseArray<ArticleVideoPOJO>() : getArticleVideos(contentResolver, articleVideoList.valueAt(0).getArticleId());
            if (existsDummyRecord.size() > 0) {// db already contains record, update it
                ContentProviderOperation contentProviderOperation = prepareDeleteAllOperation(articleVideoList.valueAt(0).getArticleId(), true);
                // The delete is applied in the same batch as the inserts, ahead of them.
                operationList.add(contentProviderOperation);
            }
            for (int i = 0; i < count; i++) {
                // Entries are read by position, so any set of index keys works.
                ArticleVideoPOJO current = articleVideoList.valueAt(i);
                // Old rows are matched by index, not by video id, so a video that moves to a new
                // index does not inherit its old stored flag.
                ArticleVideoPOJO storedVideoPOJO = existsDummyRecord.get(current.getIndex());
                operationList.add(
                        prepareInsertOperation(current, (storedVideoPOJO != null && storedVideoPOJO.getStored() > 0)));
            }
            // Any exception from the lookup, from building the operations or from applyBatch is
            // swallowed and turned into false.
            contentResolver.applyBatch("pl.pelbetro.mobile", operationList);
        } catch (Exception e) {
            return false;
        }
        return true;
    }
    /**
     * Deletes article videos from db
     * @param removeStored delete also stored articles
     */
    public static void truncate(ContentResolver contentResolver, boolean removeStored) {
        if (removeStored) {
            // A null selection removes all videos, stored or not.
            contentResolver.delete(CONTENT_URI, null, null);
        } else {
            // Only rows with stored 0 go, so videos of stored articles remain.
            contentResolver.delete(CONTENT_URI, "stored=?", new String[]{String.valueOf(0)});
        }
    }
}
