/*
 * Keeps received push messages in a table keyed by push id in _id, turning rows into
 * PushMessagePOJO objects by fixed column positions. saveList and updateOpened both read every
 * stored id, sort the ids, and binary-search them to choose update or insert. Each then applies
 * one batch.
 */
package pl.pelbetro.mobile.model.db.dao;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;

import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.pojo.PushMessagePOJO;

public class PushMessageDAO {
	private static final Uri CONTENT_URI = PelbetroContract.PushMessage.CONTENT_URI;
	
	private PushMessageDAO() {
		
	}
	
	/**
	 * Asks the provider for count(*) instead of fetching rows, and returns 0 when the cursor is
	 * null or empty.
	 */
	public static int count(ContentResolver contentResolver){
		int result = 0;
		Cursor cs = contentResolver.query(CONTENT_URI, new String[]{"count(*) AS cnt"}, null, null, null);
		if (cs != null) {
			if (cs.moveToFirst()){
				result = cs.getInt(0);
			}
			cs.close();
		}
		return result;
	}
	
	private static Cursor getAllIds(ContentResolver contentResolver){
		return 	contentResolver.query(
				CONTENT_URI,
				new String[] { "_id" },
				null,
				null,
				null);
	}
	
	/**
	 * Returns the message with this _id, or null if none is stored or parsing fails.
	 */
	public static PushMessagePOJO getPushMessageById(ContentResolver contentResolver, int pid) {
		PushMessagePOJO result = null;
		Cursor cs = contentResolver.query(
				CONTENT_URI, 
				PelbetroContract.PushMessage.PROJECTION_ALL,
				"_id=" + pid, 
				null,
				null);
		if (cs != null) { 
			if (cs.getCount() > 0){
				cs.moveToFirst();
				result = parseCursorToPOJO(cs);
			}
			cs.close();				
		}
		return result;
	}
	
	private static int[] getSortedExistingIds(Cursor cs){
		return getSortedExistingIds(cs, 0);
	}
	
	/**
	 * Reads the given column of every row from a cursor positioned before its first row. It sorts
	 * the ids so that Arrays.binarySearch works on them.
	 */
	private static int[] getSortedExistingIds(Cursor cs, int column){
		int[] ids = new int[cs.getCount()];
		
		int i = 0;
		while (cs.moveToNext()) {
			ids[i] = cs.getInt(column);
			i++;
		}
		Arrays.sort(ids);		
		
		return ids;
	}

	/**
	 * Reads columns in the order of PROJECTION_ALL, and opened is true for any stored value above
	 * 0.
	 */
	public static PushMessagePOJO parseCursorToPOJO(Cursor cs) {
		PushMessagePOJO result = null;
		
		try {
			result = new PushMessagePOJO(
							cs.getInt(0), //mid
							cs.getString(1)); // msg
			result.setType(cs.getString(2)); // type
			result.setTypeId(cs.getInt(3)); // type_id
			result.setUrl(cs.getString(4)); // url
			result.setSendDate(cs.getString(5)); // send_date
			result.setCategory(cs.getInt(6)); // category
			result.setOpened(cs.getInt(7) > 0 ? true : false); // opened					
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	/**
	 * Stores opened as 1 or 0, which parseCursorToPOJO reads back as a boolean.
	 */
	private static ContentProviderOperation prepareInsertOperation(PushMessagePOJO pm) {
		return ContentProviderOperation
				.newInsert(CONTENT_URI)
				.withValue("_id", pm.getPushId())
				.withValue("message", pm.getMessage())
				.withValue("type", pm.getType())
				.withValue("type_id", pm.getTypeId())
				.withValue("url", pm.getUrl())
				.withValue("send_date", pm.getSendDate())
				.withValue("category", pm.getCategory())
				.withValue("opened", pm.getOpened() ? 1 : 0)
				.withYieldAllowed(true)
				.build();
	}
	
	private static ContentProviderOperation prepareUpdateOperation(PushMessagePOJO pm) {
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newUpdate(CONTENT_URI)
				.withValue("message", pm.getMessage())
				.withValue("type", pm.getType())
				.withValue("type_id", pm.getTypeId())
				.withValue("url", pm.getUrl())
				.withValue("send_date", pm.getSendDate())
				.withValue("category", pm.getCategory())
				.withValue("opened", pm.getOpened() ? 1 : 0);
		
		builder.withSelection("_id=?", new String[] { String.valueOf(pm.getPushId()) });
		builder.withYieldAllowed(true);
		
		return builder.build();
	}
	
	/**
	 * Removes messages that are already stored from the caller's list, so afterwards the list
	 * holds only the messages queued for insert. A null cursor or any exception returns false.
	 */
	public static boolean saveList(ContentResolver contentResolver, PushMessagePOJO.List list) {
		int size = list.size();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		boolean result = false;
		
		try {
			// выкинуть из списка то, что уже есть в БД
			Cursor cs = getAllIds(contentResolver);
			
			if(cs.getCount() > 0) {
				int[] ids = getSortedExistingIds(cs);
				
				// Walks the list backwards so that remove(i) never shifts an element not yet
				// visited. Example: stored ids {5, 7} and list [5, 6, 7] give updates for 7 and
				// then 5, and leave [6] to insert.
				for (int i = size-1; i >= 0; i--) {
					PushMessagePOJO pm = list.get(i);
					if (Arrays.binarySearch(ids, pm.getPushId()) >= 0) {
						ops.add(prepareUpdateOperation(pm));
						list.remove(i);
					}
				}
			}
			cs.close();
			
			
			// добавить остальные
			size = list.size();
			for (int i = 0; i < size; i++) {
				ops.add(prepareInsertOperation(list.get(i)));
			}

			
			
			contentResolver.applyBatch("pl.pelbetro.mobile", ops);
			
			result = true;
		} catch (Exception e) {
		}
		return result;
	}
	
	public static void truncate(ContentResolver contentResolver){
		contentResolver.delete(CONTENT_URI, null, null);
	}
	
	/**
	 * Marks the object as opened before writing, so it stays marked even if saving fails.
	 */
	public static boolean updateOpened(ContentResolver contentResolver, PushMessagePOJO pm) {
		boolean result = false;
		
		pm.setOpened(true);
		
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		try {
			Cursor cs = getAllIds(contentResolver);
						
			if(cs.getCount() > 0) {
				int[] ids = getSortedExistingIds(cs);
				if (Arrays.binarySearch(ids, pm.getPushId()) >= 0) {
					ops.add(prepareUpdateOperation(pm));
				}
			}
			cs.close();
			
			// An empty list means the id was not found or the table was empty, so the message is
			// inserted with opened set to 1.
			if(ops.size() == 0){
				ops.add(prepareInsertOperation(pm));
			}
			
			contentResolver.applyBatch("pl.pelbetro.mobile", ops);
			
			result = true;
		} catch (Exception e) {
		}
		return result;
	}
}
