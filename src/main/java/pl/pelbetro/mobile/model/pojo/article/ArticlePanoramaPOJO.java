/*
 * Holds one panorama attached to an article: its URL, alt text, owning article id, position index
 * and a stored marker, with setters that return this for chaining.
 */
package pl.pelbetro.mobile.model.pojo.article;

import com.google.gson.annotations.SerializedName;

public class ArticlePanoramaPOJO
{
    /**
     * Gson fills alt from the JSON key desc and fills panoramaUrl from url below.
     */
    @SerializedName("desc")
    private String alt;
    private int articleId;
    private int index;
    /**
     * Starts at 0, and Gson keeps that default when the JSON has no stored key.
     */
    private int stored = 0;
    @SerializedName("url")
    private String panoramaUrl;


    public String getAlt()
    {
        return alt;
    }

    public final int getArticleId()
    {
        return articleId;
    }

    public final int getIndex()
    {
        return index;
    }

    public final String getPanoramaUrl()
    {
        return panoramaUrl;
    }

    public final int getStored()
    {
        return stored;
    }

    public ArticlePanoramaPOJO setAlt(String alt)
    {
        this.alt = alt;
        return this;
    }

    public final ArticlePanoramaPOJO setArticleId(int articleId)
    {
        this.articleId = articleId;
        return this;
    }

    public final ArticlePanoramaPOJO setIndex(int index_)
    {
        index = index_;
        return this;
    }

    public final ArticlePanoramaPOJO setPanoramaUrl(String panoramaUrl)
    {
        this.panoramaUrl = panoramaUrl;
        return this;
    }

    public final ArticlePanoramaPOJO setStored(int stored_)
    {
        stored = stored_;
        return this;
    }
}
