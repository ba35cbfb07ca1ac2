/*
 * Reads and writes the ad entries for one article through the content resolver. getArticleAds
 * queries rows by article id, and parseCursorToPOJO maps each row by column position. saveList
 * turns objects into insert operations and runs them as one batch; truncate deletes every row.
 */
package pl.pelbetro.mobile.model.db.dao.article;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseArray;

import java.util.ArrayList;

import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.pojo.article.ArticleAdPOJO;

public class ArticleAdDAO {
	private static final Uri CONTENT_URI = PelbetroContract.ArticleAd.CONTENT_URI;

	/**
	 * Keys are given as 0, 1, 2 in cursor order, which is the keying saveList reads back. A row
	 * whose parse fails still takes a key and holds null.
	 */
	public static SparseArray<ArticleAdPOJO> getArticleAds(ContentResolver resolver, int articleId) {
		SparseArray<ArticleAdPOJO> array = new SparseArray<>();
		Cursor cursor = resolver.query(
				CONTENT_URI,
				PelbetroContract.ArticleAd.PROJECTION_ALL,
				"article_id=?",
				new String[]{String.valueOf(articleId)},
				null);
		ArticleAdPOJO pojo;
		if(cursor!=null) {
			int i = 0;
			while(cursor.moveToNext()) {
				pojo = parseCursorToPOJO(cursor);
				array.put(i, pojo);
				i++;
			}
			cursor.close();
		}
		return array;
	}

	/**
	 * Column positions follow PelbetroContract.ArticleAd.PROJECTION_ALL, so reordering that
	 * projection shifts every field; any read error yields null.
	 */
	private static ArticleAdPOJO parseCursorToPOJO(Cursor cursor) {
		try {
			ArticleAdPOJO pojo = new ArticleAdPOJO();
			pojo
				.setArticleId(cursor.getInt(0))
				.setIndex(cursor.getInt(1))
				.setSourceUrl(cursor.getString(2))
				.setOptions(cursor.getString(3));

			return pojo;
		} catch(Exception e) {
			return null;
		}
	}

	private static ContentProviderOperation prepareInsertOperation(ArticleAdPOJO pojo) {
		ContentProviderOperation operation = ContentProviderOperation.newInsert(CONTENT_URI)
				.withValue("article_id", pojo.getArticleId())
				.withValue("indeks", pojo.getIndex())
				.withValue("source_url", pojo.getSourceUrl())
				.withValue("options", pojo.getOptions())
				.build();
		return operation;
	}

	/**
	 * Entries are read by key 0 to size-1, matching getArticleAds. Only inserts are queued, and
	 * any exception returns false.
	 */
	public static boolean saveList(ContentResolver resolver, SparseArray<ArticleAdPOJO> list) {
		int size = list.size(), i;
		boolean executed = false;
		ArrayList<ContentProviderOperation> operations = new ArrayList<>();
		try {
			for(i = 0; i<size; i++) {
				operations.add(prepareInsertOperation(list.get(i)));
			}
			resolver.applyBatch("pl.pelbetro.mobile", operations);
			executed = true;
		} catch(Exception e) {
		}
		return executed;
	}

	public static void truncate(ContentResolver resolver) {
		resolver.delete(CONTENT_URI, null, null);
	}
}
