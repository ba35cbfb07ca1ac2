/*
 * Holds one reader opinion on an article: title, content, author name, post date as a long, plus
 * and minus counts, a highlighted flag, the article id and a position index. Getters read the
 * fields, and setters return this so a parser can chain calls.
 */
package pl.pelbetro.mobile.model.pojo.article;

import com.google.gson.annotations.SerializedName;

public final class ArticleOpinionPOJO
{
    private int articleId;
    /**
     * Gson maps JSON author_name to this field and post_date to postDate below.
     */
    @SerializedName("author_name")
    private String authorName;
    private String content;
    /**
     * False until setHighlighted(true) is called, and read through getHighlighted rather than an
     * is-prefixed getter.
     */
    private boolean highlighted;
    private int index;
    /**
     * minus and plus are independent ints. Nothing here combines them into a score or keeps them
     * non-negative.
     */
    private int minus;
    private int plus;
    /**
     * Kept as a raw long. No conversion to Date happens in this class, unlike the Date fields of
     * ArticlePOJO.
     */
    @SerializedName("post_date")
    private long postDate;
    private String title;


    public final int getArticleId()
    {
        return articleId;
    }

    public final String getAuthorName()
    {
        return authorName;
    }

    public final String getContent()
    {
        return content;
    }

    public final boolean getHighlighted()
    {
        return highlighted;
    }

    public final int getIndex()
    {
        return index;
    }

    public final int getMinus()
    {
        return minus;
    }

    public final int getPlus()
    {
        return plus;
    }

    public final long getPostDate()
    {
        return postDate;
    }

    public final String getTitle()
    {
        return title;
    }

    public final ArticleOpinionPOJO setArticleId(int articleId_)
    {
        articleId = articleId_;
        return this;
    }

    public final ArticleOpinionPOJO setAuthorName(String authorName_)
    {
        authorName = authorName_;
        return this;
    }

    public final ArticleOpinionPOJO setContent(String content_)
    {
        content = content_;
        return this;
    }

    public ArticleOpinionPOJO setHighlighted(boolean highlighted)
    {
        this.highlighted = highlighted;
        return this;
    }

    public final ArticleOpinionPOJO setIndex(int index_)
    {
        index = index_;
        return this;
    }

    public ArticleOpinionPOJO setMinus(int minus)
    {
        this.minus = minus;
        return this;
    }

    public ArticleOpinionPOJO setPlus(int plus)
    {
        this.plus = plus;
        return this;
    }

    public ArticleOpinionPOJO setPostDate(long postDate)
    {
        this.postDate = postDate;
        return this;
    }

    public final ArticleOpinionPOJO setTitle(String title_)
    {
        title = title_;
        return this;
    }
}
