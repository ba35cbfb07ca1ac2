/*
 * Stores the links of one article and keeps a per-row stored flag across rewrites. saveList reads
 * the current rows, then deletes them all in the same batch as the new inserts. A new link is
 * marked stored when the old row at the same index had stored above zero. truncate either clears
 * the table or keeps stored rows, so the flag decides which links survive a partial clear.
 */
package pl.pelbetro.mobile.model.db.dao.article;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseArray;

import java.util.ArrayList;

import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.pojo.article.ArticleLinkPOJO;

public class ArticleLinkDAO{
    private static final Uri CONTENT_URI = PelbetroContract.ArticleLink.CONTENT_URI;

    public static SparseArray<ArticleLinkPOJO> getArticleLinks(ContentResolver cr, int article_id){
        SparseArray<ArticleLinkPOJO> list = new SparseArray<>();

        Cursor c = cr.query(CONTENT_URI, PelbetroContract.ArticleLink.PROJECTION_ALL,
                "article_id=?", new String[] {String.valueOf(article_id)}, null);

        if(c != null){
            ArticleLinkPOJO pojo;

            while(c.moveToNext()){
                pojo = parseCursorToPOJO(c);

                if(pojo != null) list.put(pojo.getIndex(), pojo);
            }

            c.close();
        }

        return list;
    }

    /**
     * Reads columns by position: article id, index, url, label, stored, crosslink. Crosslink is
     * kept as an int and read back as true for any non-zero value.
     */
    private static ArticleLinkPOJO parseCursorToPOJO(Cursor c){
        try{
            ArticleLinkPOJO pojo = new ArticleLinkPOJO();

            pojo.setArticleId(c.getInt         (0))
                    .setIndex(c.getInt         (1))
                    .setUrl(c.getString        (2))
                    .setLabel(c.getString      (3))
                    .setStored(c.getInt        (4))
                    .setCrosslink(c.getInt     (5) != 0);

            return pojo;
        }
        catch(Exception e) { e.printStackTrace(); }

        return null;
    }

    /**
     * withStored true removes every link of the article; false removes only those whose stored is
     * 0.
     */
    private static ContentProviderOperation prepareDeleteAllOperation(int article_id, boolean withStored){
        ContentProviderOperation.Builder b = ContentProviderOperation.newDelete(CONTENT_URI);

        if(withStored) b.withSelection("article_id=?", new String[] {String.valueOf(article_id)});
        else b.withSelection("article_id=? AND stored= ?", new String[] {String.valueOf(article_id), "0"});

        return b.build();
    }

    /**
     * The stored argument only raises the flag: true writes 1, false writes whatever the POJO
     * carries.
     */
    private static ContentProviderOperation prepareInsertOperation(ArticleLinkPOJO pojo, boolean stored){
        return ContentProviderOperation.newInsert(CONTENT_URI)
                .withValue("article_id",         pojo.getArticleId())
                .withValue("indeks",             pojo.getIndex())
                .withValue("label",              pojo.getLabel())
                .withValue("url",                pojo.getUrl())
                .withValue("stored",             stored ? 1 : pojo.getStored())
                .withValue("crosslink",          pojo.isCrosslink() ? 1 : 0)
                .build();
    }

    public static boolean saveList(ContentResolver cr, SparseArray<ArticleLinkPOJO> list){
        int size = list.size();
        ArrayList<ContentProviderOperation> arrOps = new ArrayList<>();

        // Starts true and only an exception clears it, so an empty list, which builds an empty
        // batch, reports success.
        boolean success = true;

        try{
            ArticleLinkPOJO pojo, dbPojo;
            SparseArray<ArticleLinkPOJO> dbList;

            if(size == 0) dbList = new SparseArray<>();
            else dbList = getArticleLinks(cr, list.valueAt(0).getArticleId());

            // usuń wszystko z rodzica
            if(dbList.size() > 0){
                ContentProviderOperation delete = prepareDeleteAllOperation(list.valueAt(0).getArticleId(), true);
                arrOps.add(delete);
            }

            // zapisz wszystko do bazy
            for(int i=0; i<size; i++){
                pojo =  list.get(i);
                dbPojo = dbList.get(pojo.getIndex());

                // Worked case: the table holds index 3 with stored 1, and the new list has index 3
                // with stored 0. The delete removes the old row and this insert writes stored 1,
                // so the flag outlives the rewrite.
                arrOps.add(prepareInsertOperation(pojo, dbPojo!= null && dbPojo.getStored() > 0));
            }

            // wykonaj w ramach transakcji
            cr.applyBatch("pl.pelbetro.mobile", arrOps);
        }
        catch(Exception e){success = false; }

        return success;
    }

    /**
     * trully true deletes every row; false deletes only rows with stored 0, leaving the stored
     * links of all articles.
     */
    public static void truncate(ContentResolver cr, boolean trully){
        if(trully)
            cr.delete(CONTENT_URI, null, null);
        else
            cr.delete(CONTENT_URI, "stored=?", new String[] {String.valueOf(0)});
    }
}
