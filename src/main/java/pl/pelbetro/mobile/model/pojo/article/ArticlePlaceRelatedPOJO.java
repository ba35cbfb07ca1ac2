/*
 * Holds a place linked to an article. Gson's SerializedName maps the JSON keys id, address, title
 * and url onto the fields, while index and relatedArticleId carry no annotation. Setters return
 * this for chaining.
 */
package pl.pelbetro.mobile.model.pojo.article;

import com.google.gson.annotations.SerializedName;

public final class ArticlePlaceRelatedPOJO {

    @SerializedName("id")
    private int id;

    @SerializedName("address")
    private String address;

    /**
     * Gson builds instances through the no-argument constructor, so index keeps 0 and
     * relatedArticleId keeps -1 when the JSON lacks a matching key.
     */
    private int index = 0;

    /**
     * relatedArticleId stays -1 until setRelatedArticleId runs or the JSON supplies it.
     */
    private int relatedArticleId = -1;

    @SerializedName("title")
    private String title;

    @SerializedName("url")
    private String url;

    public ArticlePlaceRelatedPOJO() {
    }

    public String getAddress() {
        return address;
    }

    public final int getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public int getRelatedArticleId() {
        return relatedArticleId;
    }

    public final String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public ArticlePlaceRelatedPOJO setAddress(String address) {
        this.address = address;
        return this;
    }

    public final ArticlePlaceRelatedPOJO setId(int id) {
        this.id = id;
        return this;
    }

    public ArticlePlaceRelatedPOJO setIndex(int index) {
        this.index = index;
        return this;
    }

    public ArticlePlaceRelatedPOJO setRelatedArticleId(int relatedArticleId) {
        this.relatedArticleId = relatedArticleId;
        return this;
    }

    public final ArticlePlaceRelatedPOJO setTitle(String title) {
        this.title = title;
        return this;
    }

    public ArticlePlaceRelatedPOJO setUrl(String url) {
        this.url = url;
        return this;
    }

}
