/*
 * Holds one list block of an article: a type string, the text rows, a position index, the owning
 * article id (-1 until set) and a stored marker.
 */
package pl.pelbetro.mobile.model.pojo.article;

import java.util.ArrayList;

public final class ArticleListPOJO
{
    private int articleId = -1;
    private int index = 0;
    private ArrayList<String> rows = null;
    private int stored = 0;
    private String type;

    /**
     * Named values for type. setType stores any string without checking it against these.
     */
    public static final String TYPE_ARROW   = "arrow";
    public static final String TYPE_BULLET  = "bullet";
    public static final String TYPE_NUMBER  = "number";


    /**
     * Creates the list on first use, so getRows returns null until addRow or setRows runs.
     * Duplicates and null text are kept as given.
     */
    public ArticleListPOJO addRow(String text)
    {
        if(rows == null)
            rows = new ArrayList<>();

        rows.add(text);
        return this;
    }

    public int getArticleId()
    {
        return articleId;
    }

    public int getIndex()
    {
        return index;
    }

    public ArrayList<String> getRows()
    {
        return rows;
    }

    public int getStored()
    {
        return stored;
    }

    public String getType()
    {
        return type;
    }

    public ArticleListPOJO setArticleId(int articleId)
    {
        this.articleId = articleId;
        return this;
    }

    public ArticleListPOJO setIndex(int index)
    {
        this.index = index;
        return this;
    }

    /**
     * Keeps the caller's list itself, so later addRow calls append to it. Passing null makes the
     * next addRow start a fresh list.
     */
    public ArticleListPOJO setRows(ArrayList<String> rows)
    {
        this.rows = rows;
        return this;
    }

    public ArticleListPOJO setStored(int stored)
    {
        this.stored = stored;
        return this;
    }

    public ArticleListPOJO setType(String type)
    {
        this.type = type;
        return this;
    }
}
