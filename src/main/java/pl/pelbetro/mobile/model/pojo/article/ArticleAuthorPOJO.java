/*
 * Holds one article author: email, numeric id, display name and photo URL, with plain getters and
 * with setters that return this for chaining.
 */
package pl.pelbetro.mobile.model.pojo.article;

import com.google.gson.annotations.SerializedName;

public class ArticleAuthorPOJO
{
    private String email;
    private int id;
    private String name;
    /**
     * Gson reads and writes this field under the JSON key photo_url.
     */
    @SerializedName("photo_url")
    private String photoUrl;

    /**
     * Separator text "_&_", public and static, so other classes can reach it without an author
     * instance.
     */
    public static final String IDS_SEPARATOR = "_&_";


    public String getEmail()
    {
        return email;
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getPhotoUrl()
    {
        return photoUrl;
    }

    public ArticleAuthorPOJO setEmail(String email)
    {
        this.email = email;
        return this;
    }

    public ArticleAuthorPOJO setId(int id)
    {
        this.id = id;
        return this;
    }

    public ArticleAuthorPOJO setName(String name)
    {
        this.name = name;
        return this;
    }

    public ArticleAuthorPOJO setPhotoUrl(String photoUrl)
    {
        this.photoUrl = photoUrl;
        return this;
    }
}
