/*
 * Holds one sports result shown in an article: two teams with their logos, a score and an extra
 * score text, a share link, and discipline and transmission ids. Gson maps snake_case JSON keys
 * such as team_1, logo_2 and score_plus onto the camel-case fields. articleId, index, stored and
 * url carry no annotation. score is text, so a result like 2:1 is kept exactly as sent. Every
 * accessor is final, and each setter returns this for chaining.
 */
package pl.pelbetro.mobile.model.pojo.article;

import com.google.gson.annotations.SerializedName;

public class ArticleSportResultPOJO {

    /**
     * articleId and index start at 0 as Java defaults, and Gson leaves them there when the JSON
     * lacks their field names.
     */
    private int articleId;

    @SerializedName("discipline_id")
    private int disciplineId;

    private int index;

    @SerializedName("logo_1")
    private String logo1;

    @SerializedName("logo_2")
    private String logo2;

    /**
     * stored starts at 0 on every new object.
     */
    private int stored = 0;

    @SerializedName("score")
    private String score;

    /**
     * score_plus is a separate string from score, and nothing here combines the two.
     */
    @SerializedName("score_plus")
    private String scorePlus;

    @SerializedName("share_url")
    private String shareUrl;

    @SerializedName("team_1")
    private String team1;

    @SerializedName("team_2")
    private String team2;

    /**
     * transmission_id and discipline_id are ints, so a missing key leaves them at 0.
     */
    @SerializedName("transmission_id")
    private int transmissionId;

    /**
     * url has no SerializedName, unlike shareUrl, so it reads the JSON key url only under Gson's
     * default field naming.
     */
    private String url;

    public ArticleSportResultPOJO() {
    }

    public final int getArticleId() {
        return articleId;
    }

    public final int getDisciplineId() {
        return disciplineId;
    }

    public final int getIndex() {
        return index;
    }

    public final String getLogo1() {
        return logo1;
    }

    public final String getLogo2() {
        return logo2;
    }

    public final String getScore() {
        return score;
    }

    public final String getScorePlus() {
        return scorePlus;
    }

    public final String getShareUrl() {
        return shareUrl;
    }

    public final int getStored() {
        return stored;
    }

    public final String getTeam1() {
        return team1;
    }

    public final String getTeam2() {
        return team2;
    }

    public final int getTransmissionId() {
        return transmissionId;
    }

    public final String getUrl() {
        return url;
    }

    public final ArticleSportResultPOJO setArticleId(int articleId) {
        this.articleId = articleId;
        return this;
    }

    public final ArticleSportResultPOJO setDisciplineId(int disciplineId) {
        this.disciplineId = disciplineId;
        return this;
    }

    public final ArticleSportResultPOJO setIndex(int index) {
        this.index = index;
        return this;
    }

    public final ArticleSportResultPOJO setLogo1(String logo1) {
        this.logo1 = logo1;
        return this;
    }

    public final ArticleSportResultPOJO setLogo2(String logo2) {
        this.logo2 = logo2;
        return this;
    }

    public final ArticleSportResultPOJO setScore(String score) {
        this.score = score;
        return this;
    }

    public final ArticleSportResultPOJO setScorePlus(String scorePlus) {
        this.scorePlus = scorePlus;
        return this;
    }

    public final ArticleSportResultPOJO setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
        return this;
    }

    public final ArticleSportResultPOJO setStored(int stored) {
        this.stored = stored;
        return this;
    }

    public final ArticleSportResultPOJO setTeam1(String team1) {
        this.team1 = team1;
        return this;
    }

    public final ArticleSportResultPOJO setTeam2(String team2) {
        this.team2 = team2;
        return this;
    }

    public final ArticleSportResultPOJO setTransmissionId(int transmissionId) {
        this.transmissionId = transmissionId;
        return this;
    }

    public final ArticleSportResultPOJO setUrl(String url) {
        this.url = url;
        return this;
    }

}
