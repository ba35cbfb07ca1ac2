/*
 * Reads and writes the panorama images of an article. getArticlePanoramas keys rows by panorama
 * index. saveList rewrites the article's rows in one batch: first a delete of all its rows, then
 * one insert per entry. An entry whose old row at the same index had stored above zero is written
 * with stored 1. truncate either empties the table or removes only rows whose stored is 0.
 */
package pl.pelbetro.mobile.model.db.dao.article;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseArray;

import java.util.ArrayList;

import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.pojo.article.ArticlePanoramaPOJO;

public class ArticlePanoramaDAO{
    private static final Uri CONTENT_URI = PelbetroContract.ArticlePanorama.CONTENT_URI;

    /**
     * A row that fails to parse is skipped, and a later row with the same index replaces an
     * earlier one.
     */
    public static SparseArray<ArticlePanoramaPOJO> getArticlePanoramas(ContentResolver cr, int article_id){
        SparseArray<ArticlePanoramaPOJO> list = new SparseArray<>();

        Cursor c = cr.query(CONTENT_URI, PelbetroContract.ArticlePanorama.PROJECTION_ALL,
                "article_id=?", new String[] {String.valueOf(article_id)}, null);

        if(c != null){
            ArticlePanoramaPOJO pojo;

            while(c.moveToNext()){
                pojo = parseCursorToPOJO(c);
                if(pojo != null) list.put(pojo.getIndex(), pojo);
            }

            c.close();
        }

        return list;
    }

    /**
     * Columns by position: article id, index, url, alt, stored. The insert names its columns, so
     * its different order does not matter.
     */
    private static ArticlePanoramaPOJO parseCursorToPOJO(Cursor c){
        try{
            ArticlePanoramaPOJO pojo = new ArticlePanoramaPOJO();

            pojo.setArticleId(c.getInt     (0))
                    .setIndex(c.getInt         (1))
                    .setPanoramaUrl(c.getString(2))
                    .setAlt(c.getString        (3))
                    .setStored(c.getInt        (4))
                    ;

            return pojo;
        }
        catch(Exception e) { e.printStackTrace(); }

        return null;
    }

    /**
     * withStored true matches every row of the article; false adds stored = 0, so stored rows
     * stay.
     */
    private static ContentProviderOperation prepareDeleteAllOperation(int article_id, boolean withStored){
        ContentProviderOperation.Builder b = ContentProviderOperation.newDelete(CONTENT_URI);

        if(withStored) b.withSelection("article_id=?", new String[] {String.valueOf(article_id)});
        else b.withSelection("article_id=? AND stored= ?", new String[] {String.valueOf(article_id), "0"});

        return b.build();
    }

    /**
     * A true stored forces 1; false keeps the POJO's own value, so a stored row in the new list
     * stays stored.
     */
    private static ContentProviderOperation prepareInsertOperation(ArticlePanoramaPOJO pojo, boolean stored){
        return ContentProviderOperation.newInsert(CONTENT_URI)
                .withValue("article_id",    pojo.getArticleId())
                .withValue("indeks",        pojo.getIndex())
                .withValue("url",           pojo.getPanoramaUrl())
                .withValue("stored",        stored ? 1 : pojo.getStored())
                .withValue("alt",           pojo.getAlt())
                .build();
    }

    public static boolean saveList(ContentResolver cr, SparseArray<ArticlePanoramaPOJO> list){
        int size = list.size();
        ArrayList<ContentProviderOperation> arrOps = new ArrayList<>();

        // Starts true and only an exception clears it, so an empty list, which builds an empty
        // batch and deletes nothing, reports success.
        boolean success = true;

        try{
            ArticlePanoramaPOJO pojo, dbPojo;
            SparseArray<ArticlePanoramaPOJO> dbList;

            if(size == 0) dbList = new SparseArray<>();
            else dbList = getArticlePanoramas(cr, list.valueAt(0).getArticleId());

            // usuń wszystko z rodzica
            if(dbList.size() > 0){
                // Deletes all rows, stored ones included, in the same batch as the inserts, so a
                // failed insert keeps the old panoramas.
                ContentProviderOperation delete = prepareDeleteAllOperation(list.valueAt(0).getArticleId(), true);
                arrOps.add(delete);
            }

            // zapisz wszystko do bazy
            for(int i=0; i<size; i++){
                // valueAt(i) walks by position, so every entry is written whatever its key.
                pojo =  list.valueAt(i);
                // Example: old rows at index 0 (stored 1) and 1 (stored 0), new entries at 0 and
                // 2. Entry 0 is inserted with stored 1 and entry 2 with its own flag, and old row
                // 1 is gone after the batch.
                dbPojo = dbList.get(pojo.getIndex());

                arrOps.add(prepareInsertOperation(pojo, dbPojo!= null && dbPojo.getStored() > 0));
            }

            // wykonaj w ramach transakcji
            cr.applyBatch("pl.pelbetro.mobile", arrOps);
        }
        catch(Exception e){success = false; }

        return success;
    }

    /**
     * trully true removes every row; false keeps the stored rows of all articles.
     */
    public static void truncate(ContentResolver cr, boolean trully){
        if(trully)
            cr.delete(CONTENT_URI, null, null);
        else
            cr.delete(CONTENT_URI, "stored=?", new String[] {String.valueOf(0)});
    }
}
