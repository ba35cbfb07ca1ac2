/*
 * Loads and saves the opinions attached to an article. Rows come back in cursor order under keys
 * 0, 1, 2.... saveList writes each entry as a plain insert in one batch without deleting anything
 * first, so existing rows remain next to the new ones. truncate clears the whole table.
 */
package pl.pelbetro.mobile.model.db.dao.article;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseArray;

import java.util.ArrayList;

import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.pojo.article.ArticleOpinionPOJO;

public class ArticleOpinionDAO{
    private static final Uri CONTENT_URI = PelbetroContract.ArticleOpinion.CONTENT_URI;

    /**
     * Failed rows are put as null rather than skipped, so the keys stay consecutive.
     */
    public static SparseArray<ArticleOpinionPOJO> getArticleOpinions(ContentResolver cr, int article_id){
        SparseArray<ArticleOpinionPOJO> list = new SparseArray<>();
        int counter = 0;

        Cursor c = cr.query(CONTENT_URI, PelbetroContract.ArticleOpinion.PROJECTION_ALL,
                "article_id=?", new String[] {String.valueOf(article_id)}, null);

        if(c != null){
            while(c.moveToNext()){
                list.put(counter++, parseCursorToPOJO(c));
            }

            c.close();
        }

        return list;
    }

    /**
     * Columns by position: article id, index, title, content, author name, post date as long,
     * plus, minus and highlighted. Any non-zero highlighted reads as true.
     */
    private static ArticleOpinionPOJO parseCursorToPOJO(Cursor c){
        try{
            ArticleOpinionPOJO pojo = new ArticleOpinionPOJO();

            pojo.setArticleId(c.getInt     (0))
                    .setIndex(c.getInt         (1))
                    .setTitle(c.getString      (2))
                    .setContent(c.getString    (3))
                    .setAuthorName(c.getString (4))
                    .setPostDate(c.getLong     (5))
                    .setPlus(c.getInt          (6))
                    .setMinus(c.getInt         (7))
                    .setHighlighted(c.getInt   (8) != 0);

            return pojo;
        }
        catch(Exception e) { e.printStackTrace(); }

        return null;
    }

    /**
     * highlighted is written as 1 or 0.
     */
    private static ContentProviderOperation prepareInsertOperation(ArticleOpinionPOJO pojo){
        return ContentProviderOperation.newInsert(CONTENT_URI)
                .withValue("article_id",         pojo.getArticleId())
                .withValue("indeks",             pojo.getIndex())
                .withValue("title",              pojo.getTitle())
                .withValue("content",            pojo.getContent())
                .withValue("author_name",        pojo.getAuthorName())
                .withValue("post_date",          pojo.getPostDate())
                .withValue("plus",               pojo.getPlus())
                .withValue("minus",              pojo.getMinus())
                .withValue("highlighted",        pojo.getHighlighted() ? 1 : 0)
                .build();
    }

    /**
     * Looks up entries by key 0 to size-1. success becomes true only after applyBatch returns, so
     * an exception, such as one from a null entry, yields false.
     */
    public static boolean saveList(ContentResolver cr, SparseArray<ArticleOpinionPOJO> list){
        int size = list.size();
        ArrayList<ContentProviderOperation> arrOps = new ArrayList<>();

        boolean success = false;

        try{
            for(int i=0; i<size; i++)
                arrOps.add(prepareInsertOperation(list.get(i)));

            cr.applyBatch("pl.pelbetro.mobile", arrOps);
            success = true;
        }
        catch(Exception e){ }

        return success;
    }

    /**
     * Deletes every opinion of every article.
     */
    public static void truncate(ContentResolver cr){
        cr.delete(CONTENT_URI, null, null);
    }
}
