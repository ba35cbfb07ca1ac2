/*
 * Holds one photo attached to an article and lets it travel between Android components as a
 * Parcel. Each setter returns the same instance, so calls can be chained. writeToParcel and the
 * private Parcel constructor work as a pair: the constructor reads the fields back in the exact
 * order they were written (id, articleId, index, url, author, alt, ratio, stored). Any field that
 * is added or reordered must therefore change in both places. CREATOR is the hook Android uses to
 * rebuild single objects and arrays.
 */
package pl.pelbetro.mobile.model.pojo.article;

import android.os.Parcel;
import android.os.Parcelable;

public final class ArticlePhotoPOJO implements Parcelable {

    private int id;

    private int articleId;

    private int index;

    private String alt;

    private String author;

    private String url;

    private float ratio;

    /**
     * stored starts at 0 for objects built with the no-argument constructor, and the Parcel
     * constructor overwrites it with the value that was written.
     */
    private int stored = 0;

    public ArticlePhotoPOJO() {
    }

    public final String getAlt() {
        return alt;
    }

    public final int getArticleId() {
        return articleId;
    }

    public final String getAuthor() {
        return author;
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

    public final String getUrl() {
        return url;
    }

    public final ArticlePhotoPOJO setAlt(String alt) {
        this.alt = alt;
        return this;
    }

    public final ArticlePhotoPOJO setArticleId(int articleId) {
        this.articleId = articleId;
        return this;
    }

    public final ArticlePhotoPOJO setAuthor(String author) {
        this.author = author;
        return this;
    }

    public final ArticlePhotoPOJO setId(int id) {
        this.id = id;
        return this;
    }

    public final ArticlePhotoPOJO setIndex(int index) {
        this.index = index;
        return this;
    }

    public final ArticlePhotoPOJO setRatio(float ratio) {
        this.ratio = ratio;
        return this;
    }

    public final ArticlePhotoPOJO setStored(int stored) {
        this.stored = stored;
        return this;
    }

    public final ArticlePhotoPOJO setUrl(String url) {
        this.url = url;
        return this;
    }

    @Override
    public int describeContents() {
        // 0 means no special contents, such as file descriptors, are flagged in the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(id);
        parcel.writeInt(articleId);
        parcel.writeInt(index);
        // Strings go through writeString, which carries null, so a photo with no url, author or
        // alt comes back after the round trip with null in that field.
        parcel.writeString(url);
        parcel.writeString(author);
        parcel.writeString(alt);
        parcel.writeFloat(ratio);
        // stored is written last, and the Parcel constructor reads it last, which keeps both sides
        // lined up.
        parcel.writeInt(stored);
    }

    private ArticlePhotoPOJO(Parcel parcel) {
        id = parcel.readInt();
        articleId = parcel.readInt();
        index = parcel.readInt();
        url = parcel.readString();
        author = parcel.readString();
        alt = parcel.readString();
        ratio = parcel.readFloat();
        stored = parcel.readInt();
    }

    public static final Creator<ArticlePhotoPOJO> CREATOR = new Creator<ArticlePhotoPOJO>() {
        @Override
        public ArticlePhotoPOJO createFromParcel(Parcel parcel) {
            return new ArticlePhotoPOJO(parcel);
        }

        @Override
        public ArticlePhotoPOJO[] newArray(int size) {
            // Returns an array of nulls of the requested size, which Android then fills itself.
            return new ArticlePhotoPOJO[size];
        }
    };

}
