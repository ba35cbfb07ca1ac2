/*
 * Loads and saves related-article rows through a ContentResolver, converting them to
 * ArticleRelatedPOJO. One query lists all rows whose related_article_id matches, and another
 * returns the single row for a given article_id. Row parsing reads columns by position and gets
 * one retry on failure. saveList only inserts; truncate is the only removal and clears the table.
 */
package pl.pelbetro.mobile.model.db.dao.article;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Date;

import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.pojo.article.ArticleRelatedPOJO;

public class ArticleRelatedDAO {

    private static final Uri CONTENT_URI = PelbetroContract.ArticleRelated.CONTENT_URI;

    /**
     * Selects on related_article_id and keys the results with a counter that rises only for rows
     * that parse. For example, if the second of three rows fails, the other two get keys 0 and 1.
     * A null cursor gives an empty array.
     */
    public static SparseArray<ArticleRelatedPOJO> getArticlesRelatedForArticle(ContentResolver contentResolver,
                                                             int articleId) {
        SparseArray<ArticleRelatedPOJO> articles = new SparseArray<>();
        final Cursor cursor = contentResolver.query(
                ArticleRelatedDAO.CONTENT_URI,
                PelbetroContract.ArticleRelated.PROJECTION_ALL,
                "related_article_id=?",
                new String[]{String.valueOf(articleId)},
                null
        );
        ArticleRelatedPOJO result;
        if (cursor != null) {
            int index = 0;
            while (cursor.moveToNext()) {
                result = parseCursorToPOJO(cursor);
                if (result != null) {
                    articles.put(index++, result);
                }
            }
            cursor.close();
        }
        return articles;
    }

    /**
     * Selects on article_id and parses only the first matching row; any further matches are
     * ignored. Returns null when no row matches, when the cursor is null or when the parse fails.
     */
    public static ArticleRelatedPOJO getRelatedArticle(ContentResolver contentResolver,
                                                             int articleId) {
        ArticleRelatedPOJO article = null;
        final Cursor cursor = contentResolver.query(
                ArticleRelatedDAO.CONTENT_URI,
                PelbetroContract.ArticleRelated.PROJECTION_ALL,
                "article_id=?",
                new String[]{String.valueOf(articleId)},
                null
        );
        if (cursor != null) {
            if (cursor.moveToNext()) {
                article = parseCursorToPOJO(cursor);
            }
            cursor.close();
        }
        return article;
    }

    /**
     * Allows one retry of the parse before giving up.
     */
    private static ArticleRelatedPOJO parseCursorToPOJO(Cursor cursor) {
        return parseCursorToPOJO(cursor, true);
    }

    /**
     * On any Throwable, including errors, the parse runs once more with retry false. If that
     * second attempt fails as well, the result is null.
     */
    private static ArticleRelatedPOJO parseCursorToPOJO(Cursor cursor, boolean retry) {
        ArticleRelatedPOJO articleRelatedPOJO;
        try {
            articleRelatedPOJO = new ArticleRelatedPOJO();
            // Column 4 holds milliseconds since the epoch, the value saveList writes from
            // getTime(). The display string is Date.toString(), which formats in the default time
            // zone.
            Date publicateDate = new Date(cursor.getLong(4));
            // Columns 0 to 10 are read by position in the order of ArticleRelated.PROJECTION_ALL.
            // Column 10 counts as true for any value other than 0.
            articleRelatedPOJO.setArticleId(cursor.getInt(0)).
                    setTitle(cursor.getString(1)).
                    setPhoto(cursor.getString(2)).
                    setRelatedArticleId(cursor.getInt(3)).
                    setPublicateString(publicateDate.toString()).
                    setPublicateDate(publicateDate).
                    setCommentsNumber(cursor.getInt(5)).
                    setIsImportant(cursor.getInt(6)).
                    setIsNew(cursor.getInt(7)).
                    setIsSponsored(cursor.getInt(8)).
                    setSponsoredLabel(cursor.getString(9)).
                    setOpenInWebview(cursor.getInt(10) != 0);
        } catch (Throwable t) {
            try {
                articleRelatedPOJO = retry ? parseCursorToPOJO(cursor, false) : null;
            } catch (Throwable tt) {
                articleRelatedPOJO = null;
            }
        }
        return articleRelatedPOJO;
    }

    /**
     * getPublicateDate() must not be null, because getTime() is called on it; if it is null,
     * saveList catches the exception and returns false.
     */
    private static ContentProviderOperation prepareInsertOperation(ArticleRelatedPOJO articleRelatedPOJO) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(CONTENT_URI)
                .withValue("article_id", articleRelatedPOJO.getArticleId())
                .withValue("title", articleRelatedPOJO.getTitle())
                .withValue("photo", articleRelatedPOJO.getPhoto())
                .withValue("related_article_id", articleRelatedPOJO.getRelatedArticleId())
                .withValue("publicate_date", articleRelatedPOJO.getPublicateDate().getTime())
                .withValue("comments_number", articleRelatedPOJO.getCommentsNumber())
                .withValue("is_important", articleRelatedPOJO.getIsImportant())
                .withValue("is_new", articleRelatedPOJO.getIsNew())
                .withValue("is_sponsored", articleRelatedPOJO.getIsSponsored())
                .withValue("sponsored_label", articleRelatedPOJO.getSponsoredLabel())
                .withValue("open_in_webview", articleRelatedPOJO.getOpenInWebview());
        return builder.build();
    }

    /**
     * Entries are fetched with get(i), by key, so the array must be keyed 0 to size-1, as
     * getArticlesRelatedForArticle produces. Nothing is deleted first. The method returns true
     * only after applyBatch completes; otherwise it returns false.
     */
    public static boolean saveList(ContentResolver contentResolver, SparseArray<ArticleRelatedPOJO> articles) {
        int size = articles.size();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        boolean result = false;
        try {
            for (int i = 0; i < size; ++i) {
                operations.add(prepareInsertOperation(articles.get(i)));
            }
            contentResolver.applyBatch("pl.pelbetro.mobile", operations);
            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Deletes every row of the table, regardless of article.
     */
    public static void truncate(ContentResolver contentResolver) {
        contentResolver.delete(CONTENT_URI, null, null);
    }

}
