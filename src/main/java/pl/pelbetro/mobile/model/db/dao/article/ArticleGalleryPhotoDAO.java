/*
 * Reads and rewrites the gallery photos of one article through a ContentResolver. Rows are loaded
 * into a SparseArray keyed by each photo's index. saveList builds one batch that deletes the
 * article's current rows and then inserts the given ones. parseCursorToPOJO and
 * prepareInsertOperation map between a row and ArticlePhotoPOJO, and truncate empties the whole
 * table.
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

public class ArticleGalleryPhotoDAO{
    private static final Uri CONTENT_URI = PelbetroContract.ArticleGalleryPhoto.CONTENT_URI;

    /**
     * Filters on article_id and keys the result by photo index, so two rows with the same index
     * leave only the later one. Rows that fail to parse are skipped, and a null cursor gives an
     * empty array.
     */
    public static SparseArray<ArticlePhotoPOJO> getArticleGalleryPhotos(ContentResolver cr, int article_id){
        SparseArray<ArticlePhotoPOJO> list = new SparseArray<>();

        Cursor c = cr.query(CONTENT_URI, PelbetroContract.ArticleGalleryPhoto.PROJECTION_ALL,
                "article_id=?", new String[] {String.valueOf(article_id)}, null);

        if(c != null){
            ArticlePhotoPOJO pojo;

            while(c.moveToNext()){
                pojo = parseCursorToPOJO(c);

                if(pojo != null) list.put(pojo.getIndex(), pojo);
            }

            c.close();
        }

        return list;
    }

    /**
     * Reads columns by position 0 to 6, so it depends on PROJECTION_ALL listing photo id, article
     * id, index, url, alt, author and ratio in that order. Any exception is printed and turns into
     * null.
     */
    private static ArticlePhotoPOJO parseCursorToPOJO(Cursor c){
        try{
            ArticlePhotoPOJO pojo = new ArticlePhotoPOJO();

            pojo.setId(c.getInt        (0))
                    .setArticleId(c.getInt     (1))
                    .setIndex(c.getInt         (2))
                    .setUrl(c.getString        (3))
                    .setAlt(c.getString        (4))
                    .setAuthor(c.getString     (5))
                    .setRatio(c.getFloat       (6));

            return pojo;
        }
        catch(Exception e) { e.printStackTrace(); }

        return null;
    }

    private static ContentProviderOperation prepareDeleteAllOperation(int article_id){
        return ContentProviderOperation.newDelete(CONTENT_URI)
                .withSelection("article_id=?", new String[] {String.valueOf(article_id)})
                .build();
    }

    /**
     * The alt text is written to the description column and the index to indeks.
     */
    private static ContentProviderOperation prepareInsertOperation(ArticlePhotoPOJO pojo){
        return ContentProviderOperation.newInsert(CONTENT_URI)
                .withValue("photo_id",        pojo.getId())
                .withValue("article_id",      pojo.getArticleId())
                .withValue("indeks",          pojo.getIndex())
                .withValue("url",             pojo.getUrl())
                .withValue("author",          pojo.getAuthor())
                .withValue("description",     pojo.getAlt())
                .withValue("ratio",           pojo.getRatio())
                .build();
    }

    /**
     * Replaces every photo of the article taken from the first entry. All entries are assumed to
     * share that article id. Returns true only if the batch succeeds.
     */
    public static boolean saveList(ContentResolver cr, SparseArray<ArticlePhotoPOJO> list){
        int size = list.size();
        ArrayList<ContentProviderOperation> arrOps = new ArrayList<>();

        boolean success = false;

        try{
            ArticlePhotoPOJO pojo, dbPojo;
            SparseArray<ArticlePhotoPOJO> dbList;

            // With an empty list there is no article id to look up, so nothing is deleted and an
            // empty batch runs. The existing photos stay and the result is true.
            if(size == 0) dbList = new SparseArray<>();
            else dbList = getArticleGalleryPhotos(cr, list.valueAt(0).getArticleId());

            // usuń wszystko z rodzica podanego articleId
            if(dbList.size() > 0){
                ContentProviderOperation delete = prepareDeleteAllOperation(list.valueAt(0).getArticleId());
                // The delete runs first in the same batch as the inserts.
                arrOps.add(delete);
            }

            // zapisz wszystko do bazy
            for(int i=0; i<size; i++){
                // list.get(i) fetches by key, so the loop covers keys 0 to size-1. A missing key
                // gives null, and the resulting exception ends in a false result.
                pojo = list.get(i);
                dbPojo = dbList.get(pojo.getIndex());
                arrOps.add(prepareInsertOperation(pojo));
            }

            // wykonaj w ramach transakcji
            cr.applyBatch("pl.pelbetro.mobile", arrOps);
            // Reached only when applyBatch returned without throwing; any exception above leaves
            // success false.
            success = true;
        }
        catch(Exception e){ }

        return success;
    }

    public static void truncate(ContentResolver cr){
        cr.delete(CONTENT_URI, null, null);
    }
}
