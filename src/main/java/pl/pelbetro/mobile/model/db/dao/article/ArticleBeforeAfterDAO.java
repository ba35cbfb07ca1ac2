/*
 * Stores an article's before/after image pairs keyed by their index and keeps each pair's stored
 * flag across saves. saveList first reads the current pairs, then queues a delete of all of them
 * followed by fresh inserts. For any index whose old row had stored above zero, the new row is
 * written with stored set to 1. truncate can clear the whole table or spare the stored rows.
 */
package pl.pelbetro.mobile.model.db.dao.article;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseArray;

import java.util.ArrayList;

import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.pojo.article.ArticleBeforeAfterPOJO;

public class ArticleBeforeAfterDAO {
	private static final Uri CONTENT_URI = PelbetroContract.ArticleBeforeAfter.CONTENT_URI;

	/**
	 * Each pair is keyed by its own index, not its cursor position, so a later row with the same
	 * index replaces an earlier one. Rows that cannot be parsed are left out.
	 */
	public static SparseArray<ArticleBeforeAfterPOJO> getArticleBeforeAfters(ContentResolver resolver, int articleId) {
		SparseArray<ArticleBeforeAfterPOJO> sparseArray = new SparseArray<>();

		Cursor cursor = resolver.query(
				CONTENT_URI,
				PelbetroContract.ArticleBeforeAfter.PROJECTION_ALL,
				"article_id=?",
				new String[]{String.valueOf(articleId)},
				null);
		ArticleBeforeAfterPOJO pojo;
		if(cursor!=null) {
			while(cursor.moveToNext()) {
				pojo = parseCursorToPOJO(cursor);
				if(pojo!=null) {
					sparseArray.put(pojo.getIndex(), pojo);
				}
			}
			cursor.close();
		}
		return sparseArray;
	}

	/**
	 * Seven columns in PelbetroContract.ArticleBeforeAfter.PROJECTION_ALL order; stored is read as
	 * an int and ratio as a float.
	 */
	private static ArticleBeforeAfterPOJO parseCursorToPOJO(Cursor cursor) {
		try {
			ArticleBeforeAfterPOJO pojo = new ArticleBeforeAfterPOJO();
			pojo
				.setArticleId(cursor.getInt(0))
				.setIndex(cursor.getInt(1))
				.setBeforeUrl(cursor.getString(2))
				.setAfterUrl(cursor.getString(3))
				.setStored(cursor.getInt(4))
				.setAlt(cursor.getString(5))
				.setRatio(cursor.getFloat(6));

			return pojo;
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * With includeStored true every row of the article matches; otherwise only rows whose stored
	 * value equals "0" match.
	 */
	private static ContentProviderOperation prepareDeleteAllOperation(int articleId, boolean includeStored) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(CONTENT_URI);
		if(includeStored) {
			builder.withSelection(
				"article_id=?",
				new String[]{String.valueOf(articleId)});
		} else {
			builder.withSelection(
				"article_id=? AND stored= ?",
				new String[]{String.valueOf(articleId), "0"});
		}
		return builder.build();
	}

	/**
	 * isStored forces stored to 1; otherwise the pojo's own value is written. Example: if the old
	 * row at index 2 had stored 1 and the new pojo has 0, then 1 is written.
	 */
	private static ContentProviderOperation prepareInsertOperation(ArticleBeforeAfterPOJO pojo, boolean isStored) {
		ContentProviderOperation operation = ContentProviderOperation.newInsert(CONTENT_URI)
				.withValue("article_id", pojo.getArticleId())
				.withValue("indeks", pojo.getIndex())
				.withValue("before_url", pojo.getBeforeUrl())
				.withValue("after_url", pojo.getAfterUrl())
				.withValue("stored", isStored ? 1 : pojo.getStored())
				.withValue("alt", pojo.getAlt())
				.withValue("ratio", pojo.getRatio())
				.build();
		return operation;
	}

	/**
	 * All pairs are taken to belong to the article of the first entry. For an empty list nothing
	 * is queued and an empty batch is applied.
	 */
	public static boolean saveList(ContentResolver resolver, SparseArray<ArticleBeforeAfterPOJO> list) {
		int i, size = list.size();
		boolean executed = true;
		ArticleBeforeAfterPOJO pojo;
		ArrayList<ContentProviderOperation> operations = new ArrayList<>();
		SparseArray<ArticleBeforeAfterPOJO> existing;

		try {
			if(size==0) {
				existing = new SparseArray<>();
			} else {
				existing = getArticleBeforeAfters(resolver, list.valueAt(0).getArticleId());
			}
			// The delete is queued ahead of the inserts in the same batch, so nothing is removed
			// unless every insert could be prepared.
			if(existing.size()>0) {
				// Because includeStored is true, stored rows are deleted as well; their flag
				// survives only through the loop below.
				ContentProviderOperation operation = prepareDeleteAllOperation(list.valueAt(0).getArticleId(), true);
				operations.add(operation);
			}

			// keep the stored flag of entries that were already saved
			for(i = 0; i<size; i++) {
				// Entries are read by key 0 to size-1, while the old row is looked up by each
				// pojo's own index.
				pojo = list.get(i);
				ArticleBeforeAfterPOJO sourcePojo = existing.get(pojo.getIndex());
				operations.add(prepareInsertOperation(pojo, sourcePojo!=null && sourcePojo.getStored()>0));
			}

			resolver.applyBatch("pl.pelbetro.mobile", operations);
		} catch(Exception e) {
			e.printStackTrace();
			executed = false;
		}
		return executed;
	}

	/**
	 * When stored rows are spared, only rows whose stored value compares equal to the string "0"
	 * are deleted.
	 */
	public static void truncate(ContentResolver resolver, boolean includeStored) {
		if(includeStored) {
			resolver.delete(CONTENT_URI, null, null);
		} else {
			resolver.delete(CONTENT_URI, "stored=?", new String[]{String.valueOf(0)});
		}
	}
}
