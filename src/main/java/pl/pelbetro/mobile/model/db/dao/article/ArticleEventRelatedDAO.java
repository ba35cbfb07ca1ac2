/*
 * Reads and writes the event entries linked to an article, stored under the related article id.
 * getArticleEventRelated returns them sorted by indeks and keyed 0, 1, 2 in that order. saveList
 * inserts all entries in one batch, and truncate clears the whole table.
 */
package pl.pelbetro.mobile.model.db.dao.article;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseArray;

import java.util.ArrayList;

import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.pojo.article.ArticleEventRelatedPOJO;

public class ArticleEventRelatedDAO {
	private static final Uri CONTENT_URI = PelbetroContract.ArticleEventRelated.CONTENT_URI;

	/**
	 * Sorting by indeks ASC makes key order follow the stored indexes. Example: indexes 4, 1, 7
	 * come back at keys 0, 1, 2 as 1, 4, 7. A row that fails to parse still takes a key and holds
	 * null.
	 */
	public static SparseArray<ArticleEventRelatedPOJO> getArticleEventRelated(ContentResolver resolver, int relatedArticleId) {
		SparseArray<ArticleEventRelatedPOJO> array = new SparseArray<>();
		Cursor cursor = resolver.query(
				CONTENT_URI,
				PelbetroContract.ArticleEventRelated.PROJECTION_ALL,
				"related_article_id=?",
				new String[]{String.valueOf(relatedArticleId)},
				"indeks ASC"
		);
		ArticleEventRelatedPOJO pojo;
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
	 * Eight columns in PelbetroContract.ArticleEventRelated.PROJECTION_ALL order; any read error
	 * is printed and yields null.
	 */
	private static ArticleEventRelatedPOJO parseCursorToPOJO(Cursor cursor) {
		try {
			ArticleEventRelatedPOJO pojo = new ArticleEventRelatedPOJO();
			pojo
				.setId(cursor.getInt(0))
				.setType(cursor.getInt(1))
				.setRelatedArticleId(cursor.getInt(2))
				.setIndex(cursor.getInt(3))
				.setTitle(cursor.getString(4))
				.setDate(cursor.getString(5))
				.setUrl(cursor.getString(6))
				.setImageUrl(cursor.getString(7));

			return pojo;
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The date value goes into the column named "data", and the entry's own _id is written too.
	 */
	private static ContentProviderOperation prepareInsertOperation(ArticleEventRelatedPOJO pojo) {
		ContentProviderOperation operation = ContentProviderOperation.newInsert(CONTENT_URI)
				.withValue("_id", pojo.getId())
				.withValue("type", pojo.getType())
				.withValue("related_article_id", pojo.getRelatedArticleId())
				.withValue("indeks", pojo.getIndex())
				.withValue("title", pojo.getTitle())
				.withValue("data", pojo.getDate())
				.withValue("url", pojo.getUrl())
				.withValue("image_url", pojo.getImageUrl())
				.build();
		return operation;
	}

	/**
	 * Entries are read by key 0 to size-1, as getArticleEventRelated produces them. Nothing is
	 * deleted first, and any exception makes the method return false.
	 */
	public static boolean saveList(ContentResolver resolver, SparseArray<ArticleEventRelatedPOJO> list) {
		int i, size = list.size();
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
