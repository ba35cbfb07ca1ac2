/*
 * Persists an article's lists, each a type plus rows of text packed into one column. Reads key
 * rows by the order the cursor returns them. saveList deletes the article's rows and inserts the
 * new ones in one batch, carrying the stored flag over from the earlier read. toOneLine and
 * toArrayList convert between the row list and the single string joined with SEPARATOR.
 */
package pl.pelbetro.mobile.model.db.dao.article;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;

import app.util2.TextFormatter;

import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.pojo.article.ArticleListPOJO;

public class ArticleListDAO{
    /**
     * Joins the rows of one list in the rows column. It must not occur inside a row's text, or
     * toArrayList will split that row.
     */
    private static final String SEPARATOR = "_&#_&_#&_";
    private static final Uri CONTENT_URI = PelbetroContract.ArticleList.CONTENT_URI;

    /**
     * Keys are 0, 1, 2... in cursor order rather than the list's index, and a row that fails to
     * parse is still put as null.
     */
    public static SparseArray<ArticleListPOJO> getArticleLists(ContentResolver cr, int article_id){
        SparseArray<ArticleListPOJO> list = new SparseArray<>();
        int i = 0;

        Cursor c = cr.query(CONTENT_URI, PelbetroContract.ArticleList.PROJECTION_ALL,
                "article_id=?", new String[] {String.valueOf(article_id)}, null);

        if(c != null){
            while(c.moveToNext()){
                list.put(i++, parseCursorToPOJO(c));
            }

            c.close();
        }

        return list;
    }

    /**
     * Columns by position: article id, index, type, packed rows, stored.
     */
    private static ArticleListPOJO parseCursorToPOJO(Cursor c){
        try{
            ArticleListPOJO pojo = new ArticleListPOJO();

            pojo.setArticleId(c.getInt     (0))
                    .setIndex(c.getInt         (1))
                    .setType(c.getString       (2))
                    .setRows(toArrayList(c.getString       (3)))
                    .setStored(c.getInt        (4));

            return pojo;
        }
        catch(Exception e) { e.printStackTrace(); }

        return null;
    }

    private static ContentProviderOperation prepareDeleteAllOperation(int article_id, boolean withStored){
        ContentProviderOperation.Builder b = ContentProviderOperation.newDelete(CONTENT_URI);

        if(withStored) b.withSelection("article_id=?", new String[] {String.valueOf(article_id)});
        else b.withSelection("article_id=? AND stored= ?", new String[] {String.valueOf(article_id), "0"});

        return b.build();
    }

    private static ContentProviderOperation prepareInsertOperation(ArticleListPOJO pojo, boolean stored){
        return ContentProviderOperation.newInsert(CONTENT_URI)
                .withValue("article_id",    pojo.getArticleId())
                .withValue("indeks",        pojo.getIndex())
                .withValue("type",          pojo.getType())
                .withValue("rows",          toOneLine(pojo.getRows()))
                .withValue("stored",        stored ? 1 : pojo.getStored())
                .build();
    }

    public static boolean saveList(ContentResolver cr, SparseArray<ArticleListPOJO> list){
        int size = list.size();
        ArrayList<ContentProviderOperation> arrOps = new ArrayList<>();

        // Starts true and only an exception clears it; an empty list runs an empty batch and
        // reports true.
        boolean success = true;

        try{
            ArticleListPOJO pojo, dbPojo;
            SparseArray<ArticleListPOJO> dbList;

            if(size == 0) dbList = new SparseArray<>();
            else dbList = getArticleLists(cr, list.valueAt(0).getArticleId());

            // usuń wszystko z rodzica
            if(dbList.size() > 0){
                // Deletes stored rows too; their flag is restored from the prior read during
                // insert.
                // Same batch as the inserts, applied before them.
                arrOps.add(prepareDeleteAllOperation(list.valueAt(0).getArticleId(), true));
            }

            // zapisz wszystko do bazy
            for(int i=0; i<size; i++){
                pojo =  list.get(i);
                dbPojo = dbList.get(pojo.getIndex());
                arrOps.add(prepareInsertOperation(pojo, dbPojo!= null && dbPojo.getStored() > 0));
            }

            // wykonaj w ramach transakcji
            cr.applyBatch("pl.pelbetro.mobile", arrOps);
        }
        catch(Exception e){ success = false; }

        return success;
    }

    /**
     * A string with no separator becomes one row, or no rows when TextFormatter says it has no
     * text. Otherwise String.split cuts it and drops trailing empty pieces. Example: "a" +
     * SEPARATOR + "b" gives ["a", "b"].
     */
    private static ArrayList<String> toArrayList(String oneLine){
        ArrayList<String> rows = new ArrayList<>();

        if(!oneLine.contains(SEPARATOR)) { if(TextFormatter.INSTANCE.hasText(oneLine)) rows.add(oneLine); }
        else
        {
            String[] tmp = oneLine.split(SEPARATOR);
            rows.addAll(Arrays.asList(tmp));
        }

        return rows;
    }

    /**
     * A single row is stored unchanged, so it round-trips through the no-separator branch of
     * toArrayList. Example: ["a", "b"] builds SEPARATOR a SEPARATOR b, and replaceFirst removes
     * the leading copy, leaving a SEPARATOR b. An empty list gives an empty string.
     */
    private static String toOneLine(ArrayList<String> rows){
        if(rows.size() == 1) return rows.get(0);

        StringBuilder builder = new StringBuilder();

        for(String row : rows)
            builder.append(SEPARATOR).append(row);

        String oneLine = builder.toString();

        return oneLine.replaceFirst(SEPARATOR, "");
    }

    /**
     * trully true deletes every row; false deletes only rows with stored 0, across all articles.
     */
    public static void truncate(ContentResolver cr, boolean trully){
        if(trully)
            cr.delete(CONTENT_URI, null, null);
        else
            cr.delete(CONTENT_URI, "stored=?", new String[] {String.valueOf(0)});
    }
}
