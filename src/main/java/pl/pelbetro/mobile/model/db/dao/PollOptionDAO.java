/*
 * Maps poll option rows to PollOptionPOJO objects keyed by nr within one poll. It also builds the
 * insert and delete operations that PollDAO adds to its own batches. saveList updates or inserts a
 * whole option set: it reads the nr values already stored for the poll, sorts them, and
 * binary-searches them to choose update or insert for each option.
 */
package pl.pelbetro.mobile.model.db.dao;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;

import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.pojo.PollOptionPOJO;

public class PollOptionDAO {
	private static final Uri CONTENT_URI = PelbetroContract.PollOption.CONTENT_URI;

	/**
	 * Keys the result by nr, so when two rows share an nr only the later one stays. Rows that fail
	 * to parse are skipped, and a null cursor gives an empty array.
	 */
	public static SparseArray<PollOptionPOJO> getPollOptions(ContentResolver contentResolver, int pollId) {
		SparseArray<PollOptionPOJO > pos = new SparseArray<PollOptionPOJO>(); 
		
		Cursor cs = contentResolver.query(
						CONTENT_URI,
						PelbetroContract.PollOption.PROJECTION_ALL,
						"poll_id=?",
						new String[] { String.valueOf(pollId) },
						null);
		
		if (cs != null) {					
			while (cs.moveToNext()) {
				PollOptionPOJO po = parseCursorToPOJO(cs);
				if(po != null) {
					pos.put(po.getNr(), po);
				}
			}
			cs.close();
		}
		
		return pos;
	}
	
	private static Cursor getPollOptionsForPollId(ContentResolver contentResolver, int pollId) {
		return contentResolver.query(
				CONTENT_URI,
				new String[] { "nr" },
				"poll_id= ?",
				new String[] { String.valueOf(pollId)},
				null);
	}
	
	/**
	 * Expects a cursor positioned before its first row, as a new query cursor is. The result must
	 * be sorted because saveList binary-searches it.
	 */
	private static int[] getSortedExistingNumbers(Cursor cs) {
		int[] nrs = new int[cs.getCount()];
		
		int i = 0;
		while (cs.moveToNext()) {
			nrs[i] = cs.getInt(0);
			i++;
		}
		Arrays.sort(nrs);	
		
		return nrs;
	}
	

	/**
	 * Reads columns in the order of PROJECTION_ALL, and on any exception prints the trace and
	 * returns null.
	 */
	private static PollOptionPOJO parseCursorToPOJO(Cursor cs) {
		PollOptionPOJO o = null;
		try {
			o = new PollOptionPOJO(
					cs.getInt(0), // nr
					cs.getInt(1), // votes
					cs.getInt(2), // percent
					cs.getString(3), // option
					cs.getInt(4), // answered
					(cs.getInt(5) != 0)
			);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return o;
	}
	
	/**
	 * Deletes every option of the given poll.
	 */
	public static ContentProviderOperation prepareDeleteOperation(int pollId){		
		return ContentProviderOperation
				.newDelete(CONTENT_URI)
				.withSelection("poll_id= ?", new String[] { String.valueOf(pollId) })
				.withYieldAllowed(true)
				.build();
	}

	public static ContentProviderOperation prepareInsertOperation(PollOptionPOJO o, int pollId) {
		return ContentProviderOperation
				.newInsert(CONTENT_URI)
				.withValue("poll_id", pollId)
				.withValue("nr", o.getNr())
				.withValue("votes", o.getVotes())
				.withValue("option", o.getOption())
				.withValue("percent", o.getPercent())
				.withValue("answered", o.getAnswered())
				.build();
	}
	
	/**
	 * Matches one row by poll id and nr, and never changes nr itself.
	 */
	private static ContentProviderOperation prepareUpdateOperation(PollOptionPOJO o, int pollId) {
		return ContentProviderOperation
				.newUpdate(CONTENT_URI)
				.withSelection("poll_id= ? AND nr= ?", new String[] { String.valueOf(pollId), String.valueOf(o.getNr()) })
				.withValue("votes", o.getVotes())
				.withValue("option", o.getOption())
				.withValue("percent", o.getPercent())
				.withValue("answered", o.getAnswered())
				.build();
		
	}
	
	/**
	 * Example: with stored nrs {1, 2, 3} and incoming options 2 and 4, option 2 is updated, option
	 * 4 is inserted, and options 1 and 3 stay. A null cursor or any exception returns false.
	 */
	public static boolean saveList(ContentResolver contentResolver, SparseArray<PollOptionPOJO> pos, int pollId) {
		int size = pos.size();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		boolean result = false;
		try {
			Cursor cs = getPollOptionsForPollId(contentResolver, pollId);
			int[] nrs = getSortedExistingNumbers(cs);
			cs.close();
			
			for (int i = 0; i < size; i++) {
				PollOptionPOJO o = pos.valueAt(i);			
				if (o != null) {
					if(Arrays.binarySearch(nrs, o.getNr()) >= 0) {
						ops.add(prepareUpdateOperation(o, pollId));
					} else {
						ops.add(prepareInsertOperation(o, pollId));
					}
				}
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
}
