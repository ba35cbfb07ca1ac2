/*
 * Holds a table embedded in an article: a caption, a footer and the table body, whose JSON key
 * table_content maps onto tableContent. The body is kept as one string and is not parsed here.
 * articleId starts at -1 and stored at 0, and setters return this.
 */
package pl.pelbetro.mobile.model.pojo.article;

import com.google.gson.annotations.SerializedName;

public class ArticleTablePOJO {

    private int articleId = -1;

    private String caption;

    private String footer;

    /**
     * index has no initializer, so it is 0 until set.
     */
    private int index;

    private int stored = 0;

    /**
     * tableContent stays null when the JSON has no table_content key.
     */
    @SerializedName("table_content")
    private String tableContent;

    public ArticleTablePOJO() {
    }

    public int getArticleId() {
        return articleId;
    }

    public String getCaption() {
        return caption;
    }

    public String getFooter() {
        return footer;
    }

    public int getIndex() {
        return index;
    }

    public int getStored() {
        return stored;
    }

    public String getTableContent() {
        return tableContent;
    }

    public ArticleTablePOJO setArticleId(int articleId) {
        this.articleId = articleId;
        return this;
    }

    public ArticleTablePOJO setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    public ArticleTablePOJO setFooter(String footer) {
        this.footer = footer;
        return this;
    }

    public ArticleTablePOJO setIndex(int index) {
        this.index = index;
        return this;
    }

    public ArticleTablePOJO setStored(int stored) {
        this.stored = stored;
        return this;
    }

    public ArticleTablePOJO setTableContent(String tableContent) {
        this.tableContent = tableContent;
        return this;
    }

}
