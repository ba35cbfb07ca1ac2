/*
 * Reads and writes stored news rows through a ContentResolver. Rows become NewsPOJO objects by
 * fixed column positions, and objects go back to rows by column name. saveStored first looks up
 * the id with getNewsById, then sends either one insert or one update in a batch, so each row is
 * keyed by _id.
 */
package pl.pelbetro.mobile.model.db.dao;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;

import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.pojo.NewsPOJO;

public class NewsStoredDAO {
	private static final Uri CONTENT_URI = PelbetroContract.NewsStored.CONTENT_URI;
	
	/**
	 * All members are static, so the constructor is private and no instance is made.
	 */
	private NewsStoredDAO() {}

	/**
	 * Returns the row whose _id equals news_id, or null when the cursor is null or empty or the
	 * row cannot be parsed. LIMIT 1 is added to the sort order, so at most one row comes back.
	 */
	public static NewsPOJO getNewsById(ContentResolver contentResolver, int news_id) {
		NewsPOJO result = null;
		Cursor cs = contentResolver.query(
				CONTENT_URI, 
				PelbetroContract.NewsStored.PROJECTION_ALL, 
				"_id=" + news_id, 
				null,
		        "newest DESC, weight DESC LIMIT 1 OFFSET 0");
		if (cs != null){
			if (cs.getCount() > 0){
				cs.moveToFirst();
				result = parseCursorToPOJO(cs);
			}
			cs.close();				
		}
		return result;
	}
	
	/**
	 * Counts rows by fetching the whole table and reading the cursor size, and returns 0 for a
	 * null cursor.
	 */
	public static int getStoredCount(ContentResolver contentResolver) {
		int result = 0;
		Cursor cs =  contentResolver.query(
						CONTENT_URI, 
						PelbetroContract.NewsStored.PROJECTION_ALL, 
						null,
						null,
						null);
		if (cs != null){
			result = cs.getCount();
			cs.close();
		}
		return result;
	}
	
	/**
	 * Reads columns by index in the order of PROJECTION_ALL, where the publication date is column
	 * 4 and the comment count is column 5. Any exception gives null rather than a partial object.
	 */
	public static NewsPOJO parseCursorToPOJO(Cursor cs){
		NewsPOJO result = null;
		try {
			// Integer flags become booleans: 0 is false in columns 11 and 12, but 0 is true in
			// column 13.
			result = new NewsPOJO(cs.getInt(0), // news id
								cs.getInt(1), // category
								cs.getString(2), // title
								cs.getString(3), // photo url
								cs.getInt(5), // comments
								cs.getLong(4) + "", // publicate date
								cs.getInt(6), // weight
								cs.getInt(7), // important
								cs.getInt(8), // sponsored
								cs.getInt(9), // newest
								cs.getString(10), // Sponsored label 
								(cs.getInt(11) == 0 ? false : true),  // Visible on mainpage
								(cs.getInt(12) == 0 ? false : true),  // Open in webview
								cs.getLong(14), // store date
								(cs.getInt(13) == 0 ? true : false), // allow timeout (export)
								cs.getString(15)); // url
			// The Date is built from the same epoch-millisecond value that the constructor
			// received as a string.
			result.setPublicateDate(new Date(cs.getLong(4)));
		} catch (Exception e) {
			result = null;
		}
		return result;
	}
	
	/**
	 * Writes every column, including _id, and sets added to the time at which the operation is
	 * built.
	 */
	private static ContentProviderOperation prepareInsertOperation(NewsPOJO n) {
		return ContentProviderOperation
				.newInsert(CONTENT_URI)
				.withValue("_id", n.getId())
				.withValue("category_id", n.getCategoryId())
				.withValue("title", n.getTitle())
				.withValue("photo_url", n.getPhotoUrl())
				.withValue("publicate_date", n.getPublicateDate().getTime())
				.withValue("comments_number", n.getCommentsNumber())
				.withValue("weight", n.getWeight())
				.withValue("is_important", n.getImportant())
				.withValue("is_sponsored", n.getSponsored())
				.withValue("sponsored_label", n.getSponsoredLabel())
				.withValue("newest", n.getNewest())
				.withValue("is_new", n.isNew())
				.withValue("visible_on_mainpage", n.getVisibleOnLanding())
				.withValue("open_in_webview", n.getOpenInWebview())
				.withValue("added", new Date().getTime())
				.withValue("url", n.getUrl())
				.withYieldAllowed(true)
				.build();
	}
	
	/**
	 * Writes the same values as the insert except _id and added, so an update keeps the first
	 * storage time.
	 */
	private static ContentProviderOperation prepareUpdateOperation(NewsPOJO n) {
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newUpdate(CONTENT_URI)
				.withValue("category_id", n.getCategoryId())
				.withValue("title", n.getTitle())
				.withValue("photo_url", n.getPhotoUrl())
				.withValue("publicate_date", n.getPublicateDate().getTime())
				.withValue("comments_number", n.getCommentsNumber())
				.withValue("weight", n.getWeight())
				.withValue("is_important", n.getImportant())
				.withValue("is_sponsored", n.getSponsored())
				.withValue("sponsored_label", n.getSponsoredLabel())
				.withValue("is_new", n.isNew())
				.withValue("newest", n.getNewest())
				.withValue("visible_on_mainpage", n.getVisibleOnLanding())
				.withValue("open_in_webview", n.getOpenInWebview())
				.withValue("url", n.getUrl())
				.withYieldAllowed(true);
		
		builder.withSelection("_id=?", new String[] { String.valueOf(n.getId()) });
		
		return builder.build();
	}
	
	public static void removeStored(ContentResolver contentResolver, int nid) {
		contentResolver.delete(
				CONTENT_URI, 
				"_id=?", 
				new String[] { String.valueOf(nid) });
	}
	
	/**
	 * Returns true only when applyBatch returns normally, and any exception gives false.
	 */
	public static boolean saveStored(ContentResolver contentResolver, NewsPOJO news) {
		boolean result = false;
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			
			NewsPOJO stored = getNewsById(contentResolver, news.getId());
			if (stored == null) {
				ops.add(prepareInsertOperation(news));
			} else {
				ops.add(prepareUpdateOperation(news));
			}
			
			contentResolver.applyBatch("pl.pelbetro.mobile", ops);
			
			result = true;
		} catch (Exception e) {
		}
		return result;
	}
}
