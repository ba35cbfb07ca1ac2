/*
 * Holds one ranking line for an article: a place name, address, category, numeric rank and a
 * url_rank link read by Gson. setAddress is the only setter that changes its input, trimming a
 * leading or trailing comma-space. Gson fills fields directly rather than through setters, so an
 * address parsed from JSON keeps its edges as sent.
 */
package pl.pelbetro.mobile.model.pojo.article;

import com.google.gson.annotations.SerializedName;

public class ArticleRankPOJO {

    private String address;

    /**
     * articleId starts at -1 and stored at 0 until set.
     */
    private int articleId = -1;

    private String category;

    private int index;

    private String name;

    /**
     * rank is an int here, unlike the text rank of the rank object type, and it defaults to 0 when
     * never set.
     */
    private int rank;

    private int stored = 0;

    /**
     * The JSON key url_rank maps onto urlRank.
     */
    @SerializedName("url_rank")
    private String urlRank;

    public ArticleRankPOJO() {
    }

    public String getAddress() {
        return address;
    }

    public int getArticleId() {
        return articleId;
    }

    public String getCategory() {
        return category;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public int getRank() {
        return rank;
    }

    public int getStored() {
        return stored;
    }

    public String getUrlRank() {
        return urlRank;
    }

    public ArticleRankPOJO setAddress(String value) {
        // Throws NullPointerException when value is null. A ", " at the start or end is removed,
        // and the inner ones stay. For example "Main 1, Gdansk, " becomes "Main 1, Gdansk". Text
        // without such an edge is stored unchanged.
        this.address = value.replaceAll("^, |, $", "");
        return this;
    }

    public ArticleRankPOJO setArticleId(int articleId) {
        this.articleId = articleId;
        return this;
    }

    public ArticleRankPOJO setCategory(String category) {
        this.category = category;
        return this;
    }

    public ArticleRankPOJO setIndex(int index) {
        this.index = index;
        return this;
    }

    public ArticleRankPOJO setName(String name) {
        this.name = name;
        return this;
    }

    public ArticleRankPOJO setRank(int rank) {
        this.rank = rank;
        return this;
    }

    public ArticleRankPOJO setStored(int stored) {
        this.stored = stored;
        return this;
    }

    public ArticleRankPOJO setUrlRank(String urlRank) {
        this.urlRank = urlRank;
        return this;
    }

}
