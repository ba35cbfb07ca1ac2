/*
 * Holds one ranked entry for an article: a name, address, city, rank, rating and three links. Only
 * the three url fields carry SerializedName, which maps the JSON keys url, url_logo and url_rate
 * onto urlBase, urlLogo and urlRate. The other fields go by their own names under Gson's default
 * naming. rank and rating are kept as text, so whatever formatting the source sends is stored as
 * is. Setters return this so values can be chained.
 */
package pl.pelbetro.mobile.model.pojo.article;

import com.google.gson.annotations.SerializedName;

public class ArticleRankObjectPOJO {

    private String address;

    /**
     * On a freshly built object articleId is -1 and stored is 0, and Gson keeps these values when
     * the JSON lacks them, since it uses the no-argument constructor.
     */
    private int articleId = -1;

    private String city;

    private int index;

    private String name;

    /**
     * rank is a String here, so a value such as "1." is kept with its punctuation and is not
     * compared as a number.
     */
    private String rank;

    private String rating;

    private int stored = 0;

    /**
     * The JSON key url lands in this field, while setUrlBase and getUrlBase use the Java name.
     */
    @SerializedName("url")
    private String urlBase;

    @SerializedName("url_logo")
    private String urlLogo;

    @SerializedName("url_rate")
    private String urlRate;

    public ArticleRankObjectPOJO() {
    }

    public String getAddress() {
        return address;
    }

    public int getArticleId() {
        return articleId;
    }

    public String getCity() {
        return city;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public String getRank() {
        return rank;
    }

    public String getRating() {
        return rating;
    }

    public int getStored() {
        return stored;
    }

    public String getUrlBase() {
        return urlBase;
    }

    public String getUrlLogo() {
        return urlLogo;
    }

    public String getUrlRate() {
        return urlRate;
    }

    public ArticleRankObjectPOJO setAddress(String address) {
        this.address = address;
        return this;
    }

    public ArticleRankObjectPOJO setArticleId(int articleId) {
        this.articleId = articleId;
        return this;
    }

    public ArticleRankObjectPOJO setCity(String city) {
        this.city = city;
        return this;
    }

    public ArticleRankObjectPOJO setIndex(int index) {
        this.index = index;
        return this;
    }

    public ArticleRankObjectPOJO setName(String name) {
        this.name = name;
        return this;
    }

    public ArticleRankObjectPOJO setRank(String rank) {
        this.rank = rank;
        return this;
    }

    public ArticleRankObjectPOJO setRating(String rating) {
        this.rating = rating;
        return this;
    }

    public ArticleRankObjectPOJO setStored(int stored) {
        this.stored = stored;
        return this;
    }

    public ArticleRankObjectPOJO setUrlBase(String urlBase) {
        this.urlBase = urlBase;
        return this;
    }

    public ArticleRankObjectPOJO setUrlLogo(String urlLogo) {
        this.urlLogo = urlLogo;
        return this;
    }

    public ArticleRankObjectPOJO setUrlRate(String urlRate) {
        this.urlRate = urlRate;
        return this;
    }

}
