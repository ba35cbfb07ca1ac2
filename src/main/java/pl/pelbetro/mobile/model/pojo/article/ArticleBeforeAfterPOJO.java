/*
 * Holds one before/after image pair for an article: two image URLs, alt text, an aspect ratio, the
 * article id, a position index and a stored marker. Getters read the fields, and each setter
 * returns this, so a parser can fill an instance in one chained expression.
 */
package pl.pelbetro.mobile.model.pojo.article;

import com.google.gson.annotations.SerializedName;

public class ArticleBeforeAfterPOJO
{
    /**
     * Gson maps the JSON key after_url to this field and before_url to beforeUrl below, because
     * the JSON uses underscored names.
     */
    @SerializedName("after_url")
    private String afterUrl;
    private String alt;
    private int articleId;
    @SerializedName("before_url")
    private String beforeUrl;
    private int index;
    private float ratio;
    /**
     * Starts at 0. The class has an implicit no-argument constructor, so Gson keeps this
     * initializer unless the JSON supplies stored.
     */
    private int stored = 0;


    public final String getAfterUrl()
    {
        return afterUrl;
    }

    public String getAlt()
    {
        return alt;
    }

    public final int getArticleId()
    {
        return articleId;
    }

    public final String getBeforeUrl()
    {
        return beforeUrl;
    }

    public final int getIndex()
    {
        return index;
    }

    public float getRatio()
    {
        return ratio;
    }

    public final int getStored()
    {
        return stored;
    }

    public final ArticleBeforeAfterPOJO setAfterUrl(String afterUrl_)
    {
        afterUrl = afterUrl_;
        return this;
    }

    public ArticleBeforeAfterPOJO setAlt(String alt)
    {
        this.alt = alt;
        return this;
    }

    public final ArticleBeforeAfterPOJO setArticleId(int articleId_)
    {
        articleId = articleId_;
        return this;
    }

    public final ArticleBeforeAfterPOJO setBeforeUrl(String beforeUrl_)
    {
        beforeUrl = beforeUrl_;
        return this;
    }

    public final ArticleBeforeAfterPOJO setIndex(int index_)
    {
        index = index_;
        return this;
    }

    public ArticleBeforeAfterPOJO setRatio(float ratio)
    {
        this.ratio = ratio;
        return this;
    }

    public final ArticleBeforeAfterPOJO setStored(int stored_)
    {
        stored = stored_;
        return this;
    }
}
