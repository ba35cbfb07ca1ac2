/*
 * Describes a teaser for a related article as Gson reads it from JSON: the article id, comment
 * count, three int flags, a webview switch, a photo link, a sponsor label and the publication date
 * as raw text. Only getIsNew turns its flag into a boolean. getIsImportant and getIsSponsored
 * return the raw int. publicateDate has no SerializedName, so the publicate_date value goes to
 * publicateString as text. publicateDate then stays null unless setPublicateDate is called or the
 * JSON has a key matching the field's own name. Setters return this for chaining.
 */
package pl.pelbetro.mobile.model.pojo.article;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public final class ArticleRelatedPOJO {

    /**
     * The JSON id key maps to articleId, not to a field called id.
     */
    @SerializedName("id")
    private int articleId;

    @SerializedName("comments_number")
    private int commentsNumber;

    @SerializedName("is_important")
    private int isImportant;

    @SerializedName("is_new")
    private int isNew;

    @SerializedName("is_sponsored")
    private int isSponsored;

    @SerializedName("open_in_webview")
    private boolean openInWebview;

    @SerializedName("photo_url")
    private String photo;

    /**
     * No conversion from publicateString happens here, so this Date and the string can disagree if
     * only one of them is set.
     */
    private Date publicateDate;

    @SerializedName("publicate_date")
    private String publicateString;

    /**
     * relatedArticleId and title have no annotation and stay at 0 and null unless set.
     */
    private int relatedArticleId;

    @SerializedName("sponsored_label")
    private String sponsoredLabel;

    private String title;

    public ArticleRelatedPOJO() {
    }

    public final int getArticleId() {
        return articleId;
    }

    public int getCommentsNumber() {
        return commentsNumber;
    }

    public int getIsImportant() {
        return isImportant;
    }

    public boolean getIsNew() {
        // Any non-zero value counts as true. For example, isNew 1 or 2 gives true and 0 gives
        // false.
        return isNew != 0;
    }

    public int getIsSponsored() {
        return isSponsored;
    }

    public boolean getOpenInWebview() {
        return openInWebview;
    }

    public String getPhoto() {
        return photo;
    }

    public Date getPublicateDate() {
        return publicateDate;
    }

    public String getPublicateString() {
        return publicateString;
    }

    public int getRelatedArticleId() {
        return relatedArticleId;
    }

    public String getSponsoredLabel() {
        return sponsoredLabel;
    }

    public final String getTitle() {
        return title;
    }

    public final ArticleRelatedPOJO setArticleId(int articleId) {
        this.articleId = articleId;
        return this;
    }

    public ArticleRelatedPOJO setCommentsNumber(int commentsNumber) {
        this.commentsNumber = commentsNumber;
        return this;
    }

    public ArticleRelatedPOJO setIsImportant(int isImportant) {
        this.isImportant = isImportant;
        return this;
    }

    public ArticleRelatedPOJO setIsNew(int isNew) {
        this.isNew = isNew;
        return this;
    }

    public ArticleRelatedPOJO setIsSponsored(int isSponsored) {
        this.isSponsored = isSponsored;
        return this;
    }

    public ArticleRelatedPOJO setOpenInWebview(boolean openInWebview) {
        this.openInWebview = openInWebview;
        return this;
    }

    public ArticleRelatedPOJO setPhoto(String photo) {
        this.photo = photo;
        return this;
    }

    public ArticleRelatedPOJO setPublicateDate(Date publicateDate) {
        this.publicateDate = publicateDate;
        return this;
    }

    public ArticleRelatedPOJO setPublicateString(String publicateString) {
        this.publicateString = publicateString;
        return this;
    }

    public ArticleRelatedPOJO setRelatedArticleId(int relatedArticleId) {
        this.relatedArticleId = relatedArticleId;
        return this;
    }

    public ArticleRelatedPOJO setSponsoredLabel(String sponsoredLabel) {
        this.sponsoredLabel = sponsoredLabel;
        return this;
    }

    public final ArticleRelatedPOJO setTitle(String title) {
        this.title = title;
        return this;
    }

}
