/*
 * Keeps saved copies of articles in the stored-article table and ties them to their child rows in
 * other tables. getArticleById reads one row and builds a full ArticlePOJO by pulling photos,
 * videos, sport results and the other child lists from their DAOs, leaving opinions, related
 * items, polls, contests and ads empty. saveStored inserts or updates the article row, then marks
 * every child item stored and hands each list to its DAO's saveList. removeStored deletes the
 * article row and clears the stored flag on its child rows instead of deleting them.
 * authorIsStored searches the author_ids text, which holds ids joined by "_&_".
 */
package pl.pelbetro.mobile.model.db.dao.article;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.pojo.article.ArticleBeforeAfterPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleLinkPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleListPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticlePOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticlePanoramaPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticlePhotoPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleRankObjectPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleRankPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleSportResultPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleTablePOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleVideoPOJO;

public class ArticleStoredDAO {

    private static final Uri CONTENT_URI = PelbetroContract.ArticleStored.CONTENT_URI;

    /**
     * Runs up to four queries in turn and returns true at the first one that finds a row. The
     * first checks for author_ids equal to the id; the other three check for the id as the first,
     * last or inner entry of the "_&_"-joined list. A null cursor just moves on to the next query.
     */
    public static boolean authorIsStored(ContentResolver contentResolver, int authorId) {
        int count = 0;
        Cursor cursor = contentResolver.query(CONTENT_URI, new String[]{
                "_id"},
                "author_ids=?",
                new String[]{String.valueOf(authorId)}, null);
        if (cursor != null) {
            count += cursor.getCount();
            cursor.close();
            if (count != 0) return true;
        }
        // For id 12 the pattern is '12_&_%', which matches a value such as 12_&_40.
        cursor = contentResolver.query(CONTENT_URI, new String[]{
                "_id"},
                "author_ids LIKE " +
                        "'" + authorId + "_&_%'", null, null);
        if (cursor != null) {
            count += cursor.getCount();
            cursor.close();
            if (count != 0) return true;
        }
        // For id 12 the pattern is '%_&_12', which matches a value such as 40_&_12.
        cursor = contentResolver.query(CONTENT_URI, new String[]{
                "_id"},
                "author_ids LIKE " +
                        "'%_&_" + authorId + "'", null, null
        );
        if (cursor != null) {
            count += cursor.getCount();
            cursor.close();
            if (count != 0) return true;
        }
        // For id 12 the pattern is '%_&_12_&_%', which matches a value such as 40_&_12_&_7.
        cursor = contentResolver.query(CONTENT_URI, new String[]{
                "_id"},
                "author_ids LIKE " +
                        "'%_&_" + authorId + "_&_%'", null, null
        );
        if (cursor != null) {
            count += cursor.getCount();
            cursor.close();
            if (count != 0) return true;
        }
        return false;
    }

    /**
     * Returns null when no row has the id or when parsing fails. Otherwise each child list comes
     * from its own DAO, queried with the same article id.
     */
    public static ArticlePOJO getArticleById(ContentResolver contentResolver, int id) {
        ArticlePOJO pojo = null;
        // The stored table is read with PelbetroContract.Article.PROJECTION_ALL, so its columns
        // must line up with the positions that parseCursorToPOJO reads.
        Cursor cursor = contentResolver.query(CONTENT_URI, PelbetroContract.Article.PROJECTION_ALL, "_id=?",
                new String[]{String.valueOf(id)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                pojo = parseCursorToPOJO(cursor);
                if (pojo != null) {
                    pojo.setPhotosList(ArticlePhotoDAO.getArticlePhotos(contentResolver, id));
                    pojo.setVideosList(ArticleVideoDAO.getArticleVideos(contentResolver, id));
                    pojo.setBeforeAftersList(ArticleBeforeAfterDAO.getArticleBeforeAfters(contentResolver, id));
                    pojo.setPanoramaList(ArticlePanoramaDAO.getArticlePanoramas(contentResolver, id));
                    pojo.setLinksList(ArticleLinkDAO.getArticleLinks(contentResolver, id));
                    pojo.setSportResult(ArticleSportResultDAO.getArticleSportResult(contentResolver, id));
                    pojo.setLists(ArticleListDAO.getArticleLists(contentResolver, id));
                    pojo.setTables(ArticleTableDAO.getArticleTables(contentResolver, id));
                    pojo.setRanks(ArticleRankDAO.getArticleRanks(contentResolver, id));
                    pojo.setRankObjects(ArticleRankObjectDAO.getArticleRankObjects(contentResolver, id));
                    // These parts are not loaded here. They are set to empty arrays so callers get
                    // non-null values instead of unset fields.
                    pojo.setOpinionsList(new SparseArray<>());
                    pojo.setRelatedArticlesList(new SparseArray<>());
                    pojo.setArticlePlaceRelatedList(new SparseArray<>());
                    pojo.setArticleEventRelatedList(new SparseArray<>());
                    pojo.setPolls(new SparseArray<>());
                    pojo.setContests(new SparseArray<>());

                    // Authors stay an empty list when author_ids is null. Otherwise the text is
                    // split on "_&_", so "12_&_40" gives ["12", "40"], and those ids are looked up
                    // as strings.
                    ArrayList authors = new ArrayList<>();
                    if (pojo.getAuthorIds() != null) {
                        ArrayList<String> authorIds = new ArrayList<>(Arrays.asList(pojo.getAuthorIds().split("_&_")));
                        authors = ArticleAuthorDAO.getArticleAuthorsByStringIds(
                                contentResolver, authorIds);
                    }
                    pojo.setAuthorArray(authors);
                    pojo.setArticleAdArray(new SparseArray<>());
                }
            }
            cursor.close();
        }
        return pojo;
    }

    /**
     * Column positions must match the order of PelbetroContract.Article.PROJECTION_ALL. Any
     * failure yields null.
     */
    private static ArticlePOJO parseCursorToPOJO(Cursor cursor) {
        try {
            ArticlePOJO pojo = new ArticlePOJO();
            // Both dates are kept as epoch milliseconds and rebuilt with new Date. The two opinion
            // flags become true for any non-zero value.
            pojo.setId(cursor.getInt(0))
                    .setCategoryId(cursor.getInt(1))
                    .setTitle(cursor.getString(2))
                    .setTitlePlus(cursor.getString(3))
                    .setContent(cursor.getString(4))
                    .setAuthor(cursor.getString(5))
                    .setPublicateDate(new Date(cursor.getLong(6)))
                    .setUpdateDate(new Date(cursor.getLong(7)))
                    .setCommentsCount(cursor.getInt(8))
                    .setPhotosCount(cursor.getInt(9))
                    .setVideosCount(cursor.getInt(10))
                    .setShareUrl(cursor.getString(11))
                    .setMobileUrl(cursor.getString(12))
                    .setIsSport(cursor.getInt(13))
                    .setIsSponsored(cursor.getInt(14))
                    .setSponsoredLabel(cursor.getString(15))
                    .setAuthorIds(cursor.getString(16))
                    .setOpinionAllowed((cursor.getInt(17)) != 0)
                    .setOpinionsTitle(cursor.getString(18))
                    .setOpinionsTooltip(cursor.getString(19))
                    .setOpinionsShowHighlighted((cursor.getInt(20)) != 0);
            return pojo;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * update_date is set to the time of the call, not taken from the pojo. publicate_date must be
     * non-null, or getTime throws and saveStored returns false. withYieldAllowed lets the provider
     * yield its transaction after this step.
     */
    private static ContentProviderOperation prepareInsertOperation(ArticlePOJO pojo) {
        return ContentProviderOperation.newInsert(CONTENT_URI)
                .withValue("_id", pojo.getId())
                .withValue("category_id", pojo.getCategoryId())
                .withValue("title", pojo.getTitle())
                .withValue("title_PLUS", pojo.getTitlePlus())
                .withValue("content", pojo.getContent())
                .withValue("author", pojo.getAuthor())
                .withValue("author_ids", pojo.getAuthorIds())
                .withValue("publicate_date", pojo.getPublicateDate().getTime())
                .withValue("update_date", new Date().getTime())
                .withValue("comments_count", pojo.getCommentsCount())
                .withValue("photos_count", pojo.getPhotosCount())
                .withValue("videos_count", pojo.getVideosCount())
                .withValue("share_url", pojo.getShareUrl())
                .withValue("mobile_url", pojo.getMobileUrl())
                .withValue("is_sport", pojo.getIsSport())
                .withValue("is_sponsored", pojo.getIsSponsored())
                .withValue("sponsored_label", pojo.getSponsoredLabel())
                .withValue("opinion_allowed", pojo.getIsOpinionAllowed() ? 1 : 0)
                .withValue("opinions_title", pojo.getOpinionsTitle())
                .withValue("opinions_tooltip", pojo.getOpinionsTooltip())
                .withValue("opinions_show_highlighted", pojo.getOpinionsShowHighlighted() ? 1 : 0)
                .withYieldAllowed(true)
                .build();
    }

    /**
     * Writes the same columns as the insert, _id included, and the selection limits the update to
     * the row with the pojo's id.
     */
    private static ContentProviderOperation prepareUpdateOperation(ArticlePOJO pojo) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(CONTENT_URI)
                .withValue("_id", pojo.getId())
                .withValue("category_id", pojo.getCategoryId())
                .withValue("title", pojo.getTitle())
                .withValue("title_PLUS", pojo.getTitlePlus())
                .withValue("content", pojo.getContent())
                .withValue("author", pojo.getAuthor())
                .withValue("author_ids", pojo.getAuthorIds())
                .withValue("publicate_date", pojo.getPublicateDate().getTime())
                .withValue("update_date", new Date().getTime())
                .withValue("comments_count", pojo.getCommentsCount())
                .withValue("photos_count", pojo.getPhotosCount())
                .withValue("videos_count", pojo.getVideosCount())
                .withValue("share_url", pojo.getShareUrl())
                .withValue("mobile_url", pojo.getMobileUrl())
                .withValue("is_sport", pojo.getIsSport())
                .withValue("is_sponsored", pojo.getIsSponsored())
                .withValue("sponsored_label", pojo.getSponsoredLabel())
                .withValue("opinion_allowed", pojo.getIsOpinionAllowed() ? 1 : 0)
                .withValue("opinions_title", pojo.getOpinionsTitle())
                .withValue("opinions_tooltip", pojo.getOpinionsTooltip())
                .withValue("opinions_show_highlighted", pojo.getOpinionsShowHighlighted() ? 1 : 0)
                .withYieldAllowed(true);
        builder.withSelection("_id=?", new String[]{String.valueOf(pojo.getId())});
        return builder.build();
    }

    /**
     * The article row is deleted, but child rows in the ten tables below are only set to stored 0.
     * That leaves them to clean-up of non-stored rows, such as ArticleSportResultDAO.truncate with
     * withStored false. Each update gets a fresh ContentValues that holds just the flag.
     */
    public static void removeStored(ContentResolver contentResolver, int articleId) {
        contentResolver.delete(CONTENT_URI, "_id=?", new String[]{String.valueOf(articleId)});
        ContentValues contentValues = new ContentValues();
        contentValues.put("stored", 0);
        contentResolver.update(PelbetroContract.ArticleLink.CONTENT_URI, contentValues,
                "article_id=?", new String[]{String.valueOf(articleId)});
        contentValues = new ContentValues();
        contentValues.put("stored", 0);
        contentResolver.update(PelbetroContract.ArticlePhoto.CONTENT_URI, contentValues,
                "article_id=?", new String[]{String.valueOf(articleId)});
        contentValues = new ContentValues();
        contentValues.put("stored", 0);
        contentResolver.update(PelbetroContract.ArticleVideo.CONTENT_URI, contentValues,
                "article_id=?", new String[]{String.valueOf(articleId)});
        contentValues = new ContentValues();
        contentValues.put("stored", 0);
        contentResolver.update(PelbetroContract.ArticleBeforeAfter.CONTENT_URI, contentValues,
                "article_id=?", new String[]{String.valueOf(articleId)});
        contentValues = new ContentValues();
        contentValues.put("stored", 0);
        contentResolver.update(PelbetroContract.ArticleSportResult.CONTENT_URI, contentValues,
                "article_id=?", new String[]{String.valueOf(articleId)});
        contentValues = new ContentValues();
        contentValues.put("stored", 0);
        contentResolver.update(PelbetroContract.ArticleList.CONTENT_URI, contentValues,
                "article_id=?", new String[]{String.valueOf(articleId)});
        contentValues = new ContentValues();
        contentValues.put("stored", 0);
        contentResolver.update(PelbetroContract.ArticlePanorama.CONTENT_URI, contentValues,
                "article_id=?", new String[]{String.valueOf(articleId)});
        contentValues = new ContentValues();
        contentValues.put("stored", 0);
        contentResolver.update(PelbetroContract.ArticleTable.CONTENT_URI, contentValues,
                "article_id=?", new String[]{String.valueOf(articleId)});
        contentValues = new ContentValues();
        contentValues.put("stored", 0);
        contentResolver.update(PelbetroContract.ArticleRank.CONTENT_URI, contentValues,
                "article_id=?", new String[]{String.valueOf(articleId)});
        contentValues = new ContentValues();
        contentValues.put("stored", 0);
        contentResolver.update(PelbetroContract.ArticleRankObject.CONTENT_URI, contentValues,
                "article_id=?", new String[]{String.valueOf(articleId)});
    }

    /**
     * Returns false on any exception, including a null child list. A false result from a child
     * saveList is not checked, so true means only that no exception reached this method.
     */
    public static boolean saveStored(ContentResolver contentResolver, ArticlePOJO pojo) {
        try {
            ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<>();
            // Whether the article already exists is decided by a full getArticleById, which also
            // loads all of its children.
            ArticlePOJO storedArticle = ArticleStoredDAO.getArticleById(contentResolver, pojo.getId());
            if (storedArticle == null) {
                contentProviderOperations.add(prepareInsertOperation(pojo));
            } else {
                contentProviderOperations.add(prepareUpdateOperation(pojo));
            }
            // The article row is written in its own batch before any child list. An exception
            // after this point leaves the row written while later lists stay unsaved.
            contentResolver.applyBatch("pl.pelbetro.mobile", contentProviderOperations);

            // Each child item is marked stored before its list is saved, so the DAO receives items
            // with stored 1. For sport results, saveList then writes 1 whatever the old rows held.
            for (int i = 0; i < pojo.getLinksList().size(); i++)
                ((ArticleLinkPOJO) pojo.getLinksList().valueAt(i)).setStored(1);
            ArticleLinkDAO.saveList(contentResolver, pojo.getLinksList());

            for (int i = 0; i < pojo.getPhotosList().size(); i++)
                ((ArticlePhotoPOJO) pojo.getPhotosList().valueAt(i)).setStored(1);
            ArticlePhotoDAO.saveList(contentResolver, pojo.getPhotosList());

            for (int i = 0; i < pojo.getVideosList().size(); i++)
                ((ArticleVideoPOJO) pojo.getVideosList().valueAt(i)).setStored(1);
            ArticleVideoDAO.saveList(contentResolver, pojo.getVideosList());

            for (int i = 0; i < pojo.getBeforeAftersList().size(); i++)
                ((ArticleBeforeAfterPOJO) pojo.getBeforeAftersList().valueAt(i)).setStored(1);
            ArticleBeforeAfterDAO.saveList(contentResolver, pojo.getBeforeAftersList());

            for (int i = 0; i < pojo.getPanoramaList().size(); i++)
                ((ArticlePanoramaPOJO) pojo.getPanoramaList().valueAt(i)).setStored(1);
            ArticlePanoramaDAO.saveList(contentResolver, pojo.getPanoramaList());

            for (int i = 0; i < pojo.getSportResult().size(); i++)
                ((ArticleSportResultPOJO) pojo.getSportResult().valueAt(i)).setStored(1);
            ArticleSportResultDAO.saveList(contentResolver, pojo.getSportResult());

            for (int i = 0; i < pojo.getLists().size(); i++)
                ((ArticleListPOJO) pojo.getLists().valueAt(i)).setStored(1);
            ArticleListDAO.saveList(contentResolver, pojo.getLists());

            for (int i = 0; i < pojo.getTables().size(); i++)
                ((ArticleTablePOJO) pojo.getTables().valueAt(i)).setStored(1);
            ArticleTableDAO.saveList(contentResolver, pojo.getTables());

            for (int i = 0; i < pojo.getRanks().size(); i++)
                ((ArticleRankPOJO) pojo.getRanks().valueAt(i)).setStored(1);
            ArticleRankDAO.saveList(contentResolver, pojo.getRanks());

            for (int i = 0; i < pojo.getRankObjects().size(); i++)
                ((ArticleRankObjectPOJO) pojo.getRankObjects().valueAt(i)).setStored(1);
            ArticleRankObjectDAO.saveList(contentResolver, pojo.getRankObjects());

            // Authors are saved as they are, with no stored flag set.
            ArticleAuthorDAO.saveList(contentResolver, pojo.getAuthorArray());

        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static void truncate(ContentResolver contentResolver) {
        // With no selection, every row of the stored-article table is deleted.
        contentResolver.delete(CONTENT_URI, null, null);
    }
}
