/*
 * Holds one event or spectacle linked to an article: id, title, date text, image URL, target URL,
 * position index, owning article id and a type code. Setters return this for chaining. type starts
 * as TYPE_EVENT and relatedArticleId as -1 until a setter or the JSON replaces them.
 */
package pl.pelbetro.mobile.model.pojo.article;

import com.google.gson.annotations.SerializedName;

public final class ArticleEventRelatedPOJO
{
    /**
     * Gson fills this from the JSON key data, not date. It stays a String, so no date parsing
     * happens here.
     */
    @SerializedName("data")
    private String date;
    @SerializedName("id")
    private int id;
    @SerializedName("url_img")
    private String imageUrl;
    private int index = 0;
    /**
     * Holds -1 until set. With no annotation, Gson fills it only from a key named
     * relatedArticleId.
     */
    private int relatedArticleId = -1;
    @SerializedName("title")
    private String title;
    /**
     * Defaults to TYPE_EVENT (0). setType stores any int without checking it against the two
     * constants.
     */
    private int type        = TYPE_EVENT;
    @SerializedName("url")
    private String url;

    public static final int TYPE_EVENT      = 0;
    public static final int TYPE_SPECTACLE  = 1;


    public String getDate()
    {
        return date;
    }

    public final int getId()
    {
        return id;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public int getIndex()
    {
        return index;
    }

    public int getRelatedArticleId()
    {
        return relatedArticleId;
    }

    public final String getTitle()
    {
        return title;
    }

    public int getType()
    {
        return type;
    }

    public String getUrl()
    {
        return url;
    }

    public ArticleEventRelatedPOJO setDate(String date)
    {
        this.date = date;
        return this;
    }

    public final ArticleEventRelatedPOJO setId(int id)
    {
        this.id = id;
        return this;
    }

    public ArticleEventRelatedPOJO setImageUrl(String imageUrl)
    {
        this.imageUrl = imageUrl;
        return this;
    }

    public ArticleEventRelatedPOJO setIndex(int index)
    {
        this.index = index;
        return this;
    }

    public ArticleEventRelatedPOJO setRelatedArticleId(int relatedArticleId)
    {
        this.relatedArticleId = relatedArticleId;
        return this;
    }

    public final ArticleEventRelatedPOJO setTitle(String title)
    {
        this.title = title;
        return this;
    }

    public ArticleEventRelatedPOJO setType(int type_)
    {
        type = type_;
        return this;
    }

    public ArticleEventRelatedPOJO setUrl(String url)
    {
        this.url = url;
        return this;
    }
}
