/*
 * Holds one link inside an article: label, URL, position index, owning article id, a crosslink
 * flag and a stored marker, with setters that return this for chaining. No field carries a Gson
 * annotation, so any JSON mapping uses the field names as written.
 */
package pl.pelbetro.mobile.model.pojo.article;

public final class ArticleLinkPOJO
{
    private int articleId;
    /**
     * False until setCrosslink(true) is called, and read through isCrosslink.
     */
    private boolean crosslink;
    private String label;
    private int index;
    /**
     * Starts at 0 and changes only through setStored.
     */
    private int stored = 0;
    private String url;


    public final int getArticleId()
    {
        return articleId;
    }

    public final int getIndex()
    {
        return index;
    }

    public final String getLabel()
    {
        return label;
    }

    public final int getStored()
    {
        return stored;
    }

    public final String getUrl()
    {
        return url;
    }

    public boolean isCrosslink()
    {
        return crosslink;
    }

    public final ArticleLinkPOJO setArticleId(int articleId_)
    {
        articleId = articleId_;
        return this;
    }

    public ArticleLinkPOJO setCrosslink(boolean crosslink)
    {
        this.crosslink = crosslink;
        return this;
    }

    public final ArticleLinkPOJO setIndex(int index_)
    {
        index = index_;
        return this;
    }

    public final ArticleLinkPOJO setLabel(String label_)
    {
        label = label_;
        return this;
    }

    public final ArticleLinkPOJO setStored(int stored_)
    {
        stored = stored_;
        return this;
    }

    public final ArticleLinkPOJO setUrl(String url_)
    {
        url = url_;
        return this;
    }
}
