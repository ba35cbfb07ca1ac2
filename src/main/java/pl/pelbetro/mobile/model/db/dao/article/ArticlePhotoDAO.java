/*
 * Reads and writes an article's photo rows through a ContentResolver, turning each row into an
 * ArticlePhotoPOJO and back. getArticlePhotos queries one article and keys the results by each
 * photo's index column. saveList calls getArticlePhotos first, then builds one batch that deletes
 * the article's rows and re-inserts the given list, carrying the stored flag over from any old row
 * at the same index. truncate clears the table, either completely or only the rows whose stored
 * value is 0.
 */
package pl.pelbetro.mobile.model.db.dao.article;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseArray;

import java.util.ArrayList;

import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.pojo.article.ArticlePhotoPOJO;

public class ArticlePhotoDAO {

    private static final Uri CONTENT_URI = PelbetroContract.ArticlePhoto.CONTENT_URI;

    /**
     * Returns one article's photos keyed by their index column, not by cursor position. Rows whose
     * parse fails are skipped, and if two rows share an index the later one replaces the earlier.
     * A null cursor yields an empty array.
     */
    public static SparseArray<ArticlePhotoPOJO> getArticlePhotos(ContentResolver contentResolver,
                                                                 int articleId) {
        SparseArray<ArticlePhotoPOJO> photos = new SparseArray<>();
        final Cursor cursor = contentResolver.query(
                ArticlePhotoDAO.CONTENT_URI,
                PelbetroContract.ArticlePhoto.PROJECTION_ALL,
                "article_id=?",
                new String[]{String.valueOf(articleId)},
                null
        );
        ArticlePhotoPOJO result;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                result = parseCursorToPOJO(cursor);
                if (result != null) {
                    photos.put(result.getIndex(), result);
                }
            }
            cursor.close();
        }
        return photos;
    }

    /**
     * Columns 0 to 7 are read by position in the order of ArticlePhoto.PROJECTION_ALL, so
     * reordering that projection changes which value reaches which setter. Any exception while
     * reading, such as a type mismatch, is printed and turned into null, and getArticlePhotos
     * skips that row.
     */
    private static ArticlePhotoPOJO parseCursorToPOJO(Cursor cursor) {
        ArticlePhotoPOJO articlePhotoPOJO = null;
        try {
            articlePhotoPOJO = new ArticlePhotoPOJO();
            articlePhotoPOJO.setId(cursor.getInt(0))
                    .setArticleId(cursor.getInt(1))
                    .setIndex(cursor.getInt(2))
                    .setUrl(cursor.getString(3))
                    .setAlt(cursor.getString(4))
                    .setAuthor(cursor.getString(5))
                    .setRatio(cursor.getFloat(6))
                    .setStored(cursor.getInt(7));
            return articlePhotoPOJO;
        } catch (Exception e) {
            e.printStackTrace();
            articlePhotoPOJO = null;
        }
        return articlePhotoPOJO;
    }

    /**
     * With fullDelete true the selection matches every row of the article; with false it matches
     * only rows with stored 0. saveList only passes true.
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
     * The stored argument can only force the value to 1; when it is false, the POJO's own stored
     * value is written. The POJO's id goes to photo_id and its alt text goes to description.
     */
    private static ContentProviderOperation prepareInsertOperation(ArticlePhotoPOJO articlePhotoPOJO, boolean stored) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(CONTENT_URI)
                .withValue("photo_id", articlePhotoPOJO.getId())
                .withValue("article_id", articlePhotoPOJO.getArticleId())
                .withValue("indeks", articlePhotoPOJO.getIndex())
                .withValue("url", articlePhotoPOJO.getUrl())
                .withValue("author", articlePhotoPOJO.getAuthor())
                .withValue("description", articlePhotoPOJO.getAlt())
                .withValue("ratio", articlePhotoPOJO.getRatio())
                .withValue("stored", (stored ? 1 : articlePhotoPOJO.getStored()));
        return builder.build();
    }

    /**
     * Replaces all photos of the article whose id is taken from the entry at position 0, so every
     * entry is expected to share that article id. Returns false if any step throws, including the
     * lookup, a null entry or applyBatch. An empty array skips the lookup and the delete and still
     * calls applyBatch with no operations.
     */
    public static boolean saveList(ContentResolver contentResolver, SparseArray<ArticlePhotoPOJO> photos) {
        int size = photos.size();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        boolean result = true;
        try {
            final SparseArray<ArticlePhotoPOJO> currentPhotos;
            if (size == 0) {
                currentPhotos = new SparseArray<>();
            } else {
                // The existing rows are read before the delete is queued so that their stored
                // flags can be copied onto the new rows.
                currentPhotos = getArticlePhotos(contentResolver, photos.valueAt(0).getArticleId());
            }
            // An article with no rows yet has nothing to delete, so its batch holds only inserts.
            if (currentPhotos.size() > 0) {
                ContentProviderOperation operation = prepareDeleteAllOperation(photos.valueAt(0).getArticleId(), true);
                // Same batch as the inserts, applied before them, so a failed insert keeps the old
                // photos.
                operations.add(operation);
            }
            ArticlePhotoPOJO temp;
            for (int i = 0; i < size; ++i) {
                // valueAt(i) reads by position, so entries may be keyed by any set of indices.
                temp = photos.valueAt(i);
                // A new photo is written with stored 1 when the old row at the same index had
                // stored above 0. For example, old index 3 with stored 1 and new index 3 with
                // stored 0 inserts stored 1, while a new index 5 with no old row keeps its own
                // value.
                operations.add(prepareInsertOperation(temp, (currentPhotos.get(temp.getIndex()) != null && currentPhotos.get(temp.getIndex()).getStored() > 0)));
            }
            // The delete, when present, is first in the list, so the provider under authority
            // pl.pelbetro.mobile runs it before the inserts.
            contentResolver.applyBatch("pl.pelbetro.mobile", operations);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Unlike prepareDeleteAllOperation, this ignores the article. With fullDelete it removes every
     * photo row; otherwise it removes rows with stored 0 across all articles.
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
