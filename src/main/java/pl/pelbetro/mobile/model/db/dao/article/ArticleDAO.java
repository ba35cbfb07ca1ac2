/*
 * Loads and saves a full article: its own row plus every collection attached to it, each handled
 * by its own DAO and keyed by the article id. getArticleById parses the row by column position,
 * then fills photos, videos, polls, contests, authors, ads and the other lists with further
 * queries. save writes each child list through that DAO's saveList and only then inserts the
 * article row itself. getArticleTitleById reads just the title column.
 */
package pl.pelbetro.mobile.model.db.dao.article;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import app.util2.TextFormatter;

import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.db.dao.ContestDAO;
import pl.pelbetro.mobile.model.db.dao.PollDAO;
import pl.pelbetro.mobile.model.pojo.article.ArticleAuthorPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticlePOJO;

public class ArticleDAO {
	private static final Uri CONTENT_URI = PelbetroContract.Article.CONTENT_URI;

	/**
	 * Returns null when there is no cursor, no matching row or the row cannot be parsed.
	 */
	public static ArticlePOJO getArticleById(ContentResolver resolver, int id) {
		Cursor cursor = resolver.query(
				CONTENT_URI,
				PelbetroContract.Article.PROJECTION_ALL,
				"_id=?",
				new String[]{String.valueOf(id)},
				null
				);
		ArticlePOJO pojo = null;
		if(cursor!=null) {
			// Only the first row is read, since the _id selection targets a single article.
			if(cursor.moveToFirst()) {
				pojo = parseCursorToPOJO(cursor);

				// Child lists are loaded only for a row that parsed, each with a separate query
				// keyed by the same id.
				if(pojo!=null) {
					pojo.setPhotosList(ArticlePhotoDAO.getArticlePhotos(resolver, id));
					pojo.setGalleryPhotosList(ArticleGalleryPhotoDAO.getArticleGalleryPhotos(resolver, id));
					pojo.setVideosList(ArticleVideoDAO.getArticleVideos(resolver, id));
					pojo.setBeforeAftersList(ArticleBeforeAfterDAO.getArticleBeforeAfters(resolver, id));
					pojo.setPanoramaList(ArticlePanoramaDAO.getArticlePanoramas(resolver, id));
					pojo.setLinksList(ArticleLinkDAO.getArticleLinks(resolver, id));
					pojo.setSportResult(ArticleSportResultDAO.getArticleSportResult(resolver, id));
					pojo.setLists(ArticleListDAO.getArticleLists(resolver, id));
					pojo.setTables(ArticleTableDAO.getArticleTables(resolver, id));
					pojo.setRanks(ArticleRankDAO.getArticleRanks(resolver, id));
					pojo.setRankObjects(ArticleRankObjectDAO.getArticleRankObjects(resolver, id));
					pojo.setOpinionsList(ArticleOpinionDAO.getArticleOpinions(resolver, id));
					pojo.setRelatedArticlesList(ArticleRelatedDAO.getArticlesRelatedForArticle(resolver, id));
					pojo.setArticlePlaceRelatedList(ArticlePlaceRelatedDAO.getArticlePlaceRelated(resolver, id));
					pojo.setArticleEventRelatedList(ArticleEventRelatedDAO.getArticleEventRelated(resolver, id));
					pojo.setPolls(PollDAO.getPolls(resolver, id));
					pojo.setContests(ContestDAO.getContests(resolver, id));
					// Without author id text the author array is an empty list. Example: "5_&_9"
					// splits into "5" and "9", which become one IN query for both.
					ArrayList<ArticleAuthorPOJO> list = new ArrayList<>();
					// author ids are stored joined with "_&_"
					pojo.setAuthorArray(TextFormatter.INSTANCE.hasText(pojo.getAuthorIds()) ? ArticleAuthorDAO.getArticleAuthorsByStringIds(
							resolver,
							new ArrayList(Arrays.asList(pojo.getAuthorIds().split("_&_")))
					) : list);
					pojo.setArticleAdArray(ArticleAdDAO.getArticleAds(resolver, id));
				}
			}
			cursor.close();
		}
		return pojo;
	}

	/**
	 * Only the title column is projected, so column 0 is the title; returns null when no row
	 * matches or there is no cursor.
	 */
	public static String getArticleTitleById(ContentResolver resolver, int id) {
		Cursor cursor = resolver.query(
				CONTENT_URI,
				new String[]{"title"},
				"_id=?",
				new String[]{String.valueOf(id)},
				null
			);
		String title = null;
		if(cursor!=null) {
			if(cursor.moveToFirst()) {
				title = cursor.getString(0);
			}
			cursor.close();
		}
		return title;
	}

	/**
	 * Positions follow PelbetroContract.Article.PROJECTION_ALL. Dates are epoch milliseconds
	 * turned into Date, and the last four flag columns are ints where any non-zero value means
	 * true. Any read error yields null.
	 */
	private static ArticlePOJO parseCursorToPOJO(Cursor cursor) {
		try {
			ArticlePOJO pojo = new ArticlePOJO();
			pojo
					.setId(cursor.getInt(0))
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
					.setOpinionAllowed(cursor.getInt(17)!=0)
					.setOpinionsTitle(cursor.getString(18))
					.setOpinionsTooltip(cursor.getString(19))
					.setOpinionsShowHighlighted(cursor.getInt(20)!=0)
					.setOpenInWebView(cursor.getInt(21)!=0);

			return pojo;
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The publicate date must be set because getTime is called on it, and update_date is always
	 * the current time rather than the pojo's value.
	 */
	public static ArticlePOJO save(ContentResolver resolver, ArticlePOJO pojo) {
		ContentValues values = new ContentValues();
		values.put("_id", pojo.getId());
		values.put("category_id", pojo.getCategoryId());
		values.put("title", pojo.getTitle());
		values.put("title_PLUS", pojo.getTitlePlus());
		values.put("content", pojo.getContent());
		values.put("author", pojo.getAuthor());
		values.put("author_ids", pojo.getAuthorIds());
		values.put("publicate_date", pojo.getPublicateDate().getTime());
		values.put("update_date", new Date().getTime());
		values.put("comments_count", pojo.getCommentsCount());
		values.put("photos_count", pojo.getPhotosCount());
		values.put("videos_count", pojo.getVideosCount());
		values.put("share_url", pojo.getShareUrl());
		values.put("mobile_url", pojo.getMobileUrl());
		values.put("is_sport", pojo.getIsSport());
		values.put("is_sponsored", pojo.getIsSponsored());
		values.put("sponsored_label", pojo.getSponsoredLabel());
		values.put("opinion_allowed", pojo.getIsOpinionAllowed() ? 1 : 0);
		values.put("opinions_title", pojo.getOpinionsTitle());
		values.put("opinions_tooltip", pojo.getOpinionsTooltip());
		values.put("opinions_show_highlighted", pojo.getOpinionsShowHighlighted() ? 1 : 0);
		values.put("open_in_webview", pojo.getOpenInWebView() ? 1 : 0);

		// Each child list is saved in its own batch, so a failure in one does not stop the others;
		// their boolean results are ignored.
		ArticleLinkDAO.saveList(resolver, pojo.getLinksList());
		ArticlePhotoDAO.saveList(resolver, pojo.getPhotosList());
		ArticleGalleryPhotoDAO.saveList(resolver, pojo.getGalleryPhotosList());
		ArticleVideoDAO.saveList(resolver, pojo.getVideosList());
		ArticleBeforeAfterDAO.saveList(resolver, pojo.getBeforeAftersList());
		ArticlePanoramaDAO.saveList(resolver, pojo.getPanoramaList());
		ArticleListDAO.saveList(resolver, pojo.getLists());
		ArticleTableDAO.saveList(resolver, pojo.getTables());
		ArticleRankDAO.saveList(resolver, pojo.getRanks());
		ArticleRankObjectDAO.saveList(resolver, pojo.getRankObjects());
		ArticleSportResultDAO.saveList(resolver, pojo.getSportResult());
		ArticleOpinionDAO.saveList(resolver, pojo.getOpinionsList());
		ArticleRelatedDAO.saveList(resolver, pojo.getRelatedArticlesList());
		ArticleEventRelatedDAO.saveList(resolver, pojo.getArticleEventRelatedList());
		ArticlePlaceRelatedDAO.saveList(resolver, pojo.getArticlePlaceRelatedList());
		PollDAO.saveList(resolver, pojo.getPolls());
		ContestDAO.saveList(resolver, pojo.getContests());
		ArticleAuthorDAO.saveList(resolver, pojo.getAuthorArray());

		ArticleAdDAO.saveList(resolver, pojo.getArticleAdArray());

		// The article row is written last, after all child data, and the same pojo is returned.
		resolver.insert(CONTENT_URI, values);

		return pojo;
	}

	/**
	 * Deletes only the article rows; child rows are not touched here.
	 */
	public static void truncate(ContentResolver resolver) {
		resolver.delete(CONTENT_URI, null, null);
	}
}
