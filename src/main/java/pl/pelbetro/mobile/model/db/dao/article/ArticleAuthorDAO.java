/*
 * Looks up article authors by id and saves a list of them, choosing an insert or an update for
 * each author. The lookup builds an id selection from strings, and getArticleAuthorsByIntIds
 * converts integer ids to strings before calling it. saveList uses that lookup to find which ids
 * already have rows. It then queues an update for each match and an insert for each new id, all in
 * a single batch.
 */
package pl.pelbetro.mobile.model.db.dao.article;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.pojo.article.ArticleAuthorPOJO;

public class ArticleAuthorDAO {
	private static final Uri CONTENT_URI = PelbetroContract.ArticleAuthor.CONTENT_URI;

	public static ArrayList<ArticleAuthorPOJO> getArticleAuthorsByIntIds(ContentResolver resolver, ArrayList<Integer> authorIds) {
		ArrayList<String> secondArray = new ArrayList<>();
		for(int i = 0; i<authorIds.size(); i++) {
			secondArray.add(String.valueOf(authorIds.get(i)));
		}

		return getArticleAuthorsByStringIds(resolver, secondArray);
	}

	/**
	 * Returns null rather than an empty list when no ids are given. Each id gets its own
	 * placeholder, so the values stay out of the SQL text. Example: three ids build "?,?,?," which
	 * loses its last comma and becomes "_id IN(?,?,?)".
	 */
	public static ArrayList<ArticleAuthorPOJO> getArticleAuthorsByStringIds(ContentResolver resolver, ArrayList<String> authorIds) {
		String selection, selectedIns = "", selectionArgs[];

		if(authorIds==null || authorIds.size()==0) {
			return null;
		}

		selectionArgs = authorIds.toArray(new String[authorIds.size()]);
		if(selectionArgs.length==1) {
			selection = "_id=?";
		} else {
			for(int i = 0; i<authorIds.size(); i++) {
				selectedIns += "?,";
			}
			selection = "_id IN(" + selectedIns.substring(0, selectedIns.length()-1) + ")";
		}

		ArrayList<ArticleAuthorPOJO> array = new ArrayList<>();
		Cursor cursor = resolver.query(
				CONTENT_URI,
				PelbetroContract.ArticleAuthor.PROJECTION_ALL,
				selection,
				selectionArgs,
				null);
		ArticleAuthorPOJO pojo;
		// Rows that fail to parse are skipped and ids with no row are simply absent, so the result
		// can be shorter than the id list.
		if(cursor!=null) {
			while(cursor.moveToNext()) {
				pojo = parseCursorToPOJO(cursor);
				if(pojo!=null) {
					array.add(pojo);
				}
			}
			cursor.close();
		}
		return array;
	}

	/**
	 * Column positions follow PelbetroContract.ArticleAuthor.PROJECTION_ALL; any read error is
	 * printed and yields null.
	 */
	private static ArticleAuthorPOJO parseCursorToPOJO(Cursor cursor) {
		try {
			ArticleAuthorPOJO pojo = new ArticleAuthorPOJO();
			pojo
				.setId(cursor.getInt(0))
				.setName(cursor.getString(1))
				.setEmail(cursor.getString(2))
				.setPhotoUrl(cursor.getString(3));

			return pojo;
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static ContentProviderOperation prepareInsertOperation(ArticleAuthorPOJO pojo) {
		ContentProviderOperation operation = ContentProviderOperation.newInsert(CONTENT_URI)
				.withValue("_id", pojo.getId())
				.withValue("name", pojo.getName())
				.withValue("email", pojo.getEmail())
				.withValue("photo_url", pojo.getPhotoUrl())
				.build();
		return operation;
	}

	/**
	 * The id is used only in the selection, so the matching row keeps its id and gets a new name,
	 * email and photo URL.
	 */
	private static ContentProviderOperation prepareUpdateOperation(ArticleAuthorPOJO pojo) {
		ContentProviderOperation operation = ContentProviderOperation.newUpdate(CONTENT_URI)
				.withSelection(
						"_id= ?",
						new String[]{String.valueOf(pojo.getId())})
				.withValue("name", pojo.getName())
				.withValue("email", pojo.getEmail())
				.withValue("photo_url", pojo.getPhotoUrl())
				.build();
		return operation;
	}

	public static boolean saveList(ContentResolver resolver, ArrayList<ArticleAuthorPOJO> list) {
		int i, n;
		boolean executed = false;
		ArticleAuthorPOJO authorPOJO, sourcePOJO;
		ArrayList<ContentProviderOperation> operations = new ArrayList<>();
		ArrayList<String> ids = new ArrayList<>();
		ArrayList<ArticleAuthorPOJO> existingAuthorArray;
		for(i = 0; i<list.size(); i++) {
			ids.add(String.valueOf(list.get(i).getId()));
		}
		// For an empty input list this is null, but the loop below then never runs, so an empty
		// batch is applied.
		existingAuthorArray = getArticleAuthorsByStringIds(resolver, ids);

		try {
			for(i = 0; i<list.size(); i++) {
				authorPOJO = list.get(i);
				sourcePOJO = null;
				// Linear search by id; the first existing row with an equal id decides between
				// update and insert.
				for(n = 0; n<existingAuthorArray.size(); n++) {
					if(authorPOJO.getId()==existingAuthorArray.get(n).getId()) {
						sourcePOJO = existingAuthorArray.get(n);
						break;
					}
				}
				if(sourcePOJO==null) {
					operations.add(prepareInsertOperation(authorPOJO));
				} else {
					operations.add(prepareUpdateOperation(authorPOJO));
				}
			}
			// Any exception while building or applying the batch is swallowed, and the method
			// returns false.
			resolver.applyBatch("pl.pelbetro.mobile", operations);
			executed = true;
		} catch(Exception e) {
		}
		return executed;
	}
}
