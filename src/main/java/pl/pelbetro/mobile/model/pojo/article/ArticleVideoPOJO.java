/*
 * Holds one video attached to an article. Gson can read it from JSON, and it can be passed between
 * Android components as a Parcel. The JSON key alt becomes description, and url_img becomes
 * thumbUrl. writeToParcel writes id, articleId, index, description, author, url, thumbUrl, ratio
 * and stored in that order, and the private Parcel constructor reads them back in the same order.
 * Because a Parcel stores no field names, swapping two string writes would silently swap their
 * values. CREATOR rebuilds single objects and arrays.
 */
package pl.pelbetro.mobile.model.pojo.article;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public final class ArticleVideoPOJO implements Parcelable {

    private int id;

    private int articleId;

    private int index;

    /**
     * The JSON key alt is stored as description, so the Java name differs from the key.
     */
    @SerializedName("alt")
    private String description;

    private String author;

    private String url;

    @SerializedName("url_img")
    private String thumbUrl;

    /**
     * ratio is copied as is, and nothing here checks for zero or negative values.
     */
    private float ratio;

    /**
     * stored starts at 0 for new objects and is carried through the Parcel.
     */
    private int stored = 0;

    public ArticleVideoPOJO() {
    }

    public final int getArticleId() {
        return articleId;
    }

    public final String getAuthor() {
        return author;
    }

    public final String getDescription() {
        return description;
    }

    public final int getId() {
        return id;
    }

    public final int getIndex() {
        return index;
    }

    public float getRatio() {
        return ratio;
    }

    public final int getStored() {
        return stored;
    }

    public final String getThumbUrl() {
        return thumbUrl;
    }

    public final String getUrl() {
        return url;
    }

    public final ArticleVideoPOJO setArticleId(int articleId) {
        this.articleId = articleId;
        return this;
    }

    public final ArticleVideoPOJO setAuthor(String author) {
        this.author = author;
        return this;
    }

    public final ArticleVideoPOJO setDescription(String description) {
        this.description = description;
        return this;
    }

    public final ArticleVideoPOJO setId(int id) {
        this.id = id;
        return this;
    }

    public final ArticleVideoPOJO setIndex(int index) {
        this.index = index;
        return this;
    }

    public final ArticleVideoPOJO setRatio(float ratio) {
        this.ratio = ratio;
        return this;
    }

    public final ArticleVideoPOJO setStored(int stored) {
        this.stored = stored;
        return this;
    }

    public final ArticleVideoPOJO setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
        return this;
    }

    public final ArticleVideoPOJO setUrl(String url) {
        this.url = url;
        return this;
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors are flagged in the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(id);
        parcel.writeInt(articleId);
        parcel.writeInt(index);
        // The four strings are written through writeString, which carries null, so an absent
        // thumbUrl or author comes back as null.
        parcel.writeString(description);
        parcel.writeString(author);
        parcel.writeString(url);
        parcel.writeString(thumbUrl);
        parcel.writeFloat(ratio);
        parcel.writeInt(stored);
    }

    private ArticleVideoPOJO(Parcel parcel) {
        id = parcel.readInt();
        articleId = parcel.readInt();
        index = parcel.readInt();
        description = parcel.readString();
        author = parcel.readString();
        url = parcel.readString();
        thumbUrl = parcel.readString();
        ratio = parcel.readFloat();
        stored = parcel.readInt();
    }

    public static final Creator<ArticleVideoPOJO> CREATOR = new Creator<ArticleVideoPOJO>() {
        @Override
        public ArticleVideoPOJO createFromParcel(Parcel parcel) {
            // Delegates to the private constructor, which must read the fields in the order
            // writeToParcel wrote them.
            return new ArticleVideoPOJO(parcel);
        }

        @Override
        public ArticleVideoPOJO[] newArray(int size) {
            // Creates an empty array of the given size for Android to fill.
            return new ArticleVideoPOJO[size];
        }
    };

}
