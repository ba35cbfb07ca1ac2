/*
 * Holds one ad entry for an article: the article id, an integer position, an options string and a
 * source URL. Getters read the fields, and setters return this so calls can be chained.
 */
package pl.pelbetro.mobile.model.pojo.article;

import com.google.gson.annotations.SerializedName;

public class ArticleAdPOJO
{
    private int articleId;
    /**
     * Read and written through getIndex and setIndex.
     */
    private int indeks;
    private String options;
    /**
     * Gson uses the JSON key url for this field, while the other fields keep their own names.
     */
    @SerializedName("url")
    private String sourceUrl;

    public int getArticleId()
    {
        return articleId;
    }

    public int getIndex()
    {
        return indeks;
    }

    public String getOptions()
    {
        return options;
    }

    public String getSourceUrl()
    {
        return sourceUrl;
    }

    public ArticleAdPOJO setArticleId(int articleId)
    {
        this.articleId = articleId;
        return this;
    }

    public ArticleAdPOJO setIndex(int indeks)
    {
        this.indeks = indeks;
        return this;
    }

    public ArticleAdPOJO setOptions(String options)
    {
        this.options = options;
        return this;
    }

    public ArticleAdPOJO setSourceUrl(String sourceUrl)
    {
        this.sourceUrl = sourceUrl;
        return this;
    }
}
