/*
 * Stores polls and their options. Poll rows sit in one table, and their options go through
 * PollOptionDAO into a second table keyed by poll id. parseCursorToPOJO loads the options with an
 * extra query, so it needs a resolver. savePoll queues deletes for the category's old poll, then
 * the new poll and its options, in one applyBatch, while saveList only inserts.
 */
package pl.pelbetro.mobile.model.db.dao;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseArray;

import java.util.ArrayList;

import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.pojo.PollOptionPOJO;
import pl.pelbetro.mobile.model.pojo.PollPOJO;

public class PollDAO {
	private static final Uri CONTENT_URI = PelbetroContract.Poll.CONTENT_URI;

	/**
	 * Returns the first poll stored for the category, with its options, or null if there is none
	 * or parsing fails.
	 */
	private static PollPOJO getPollByCategoryId(ContentResolver contentResolver, int category) {
		PollPOJO poll = null;
		Cursor cs = contentResolver.query(
						CONTENT_URI, 
						PelbetroContract.Poll.PROJECTION_ALL, 
						"category_id=?", 
						new String[] { String.valueOf(category) }, 
						null);
		if (cs != null) {
			if (cs.getCount() > 0) {
				cs.moveToFirst();
				poll = parseCursorToPOJO(cs,contentResolver);
			}
			cs.close();
		}
		return poll;
	}
	
	/**
	 * The keys are cursor positions 0, 1, 2 and so on, not poll ids, and a row that fails to parse
	 * is stored as a null value.
	 */
	public static SparseArray<PollPOJO >getPolls(ContentResolver contentResolver, int newsId) {
		SparseArray<PollPOJO> polls = new SparseArray<PollPOJO>();
		
		int idx = 0;
		Cursor cs = contentResolver.query(
				CONTENT_URI, 
				PelbetroContract.Poll.PROJECTION_ALL, 
				"article_id=?", 
				new String[] { String.valueOf(newsId) }, 
				null);
	
		if (cs != null) {
			while (cs.moveToNext()) {
				PollPOJO p = parseCursorToPOJO(cs,contentResolver);
				polls.put(idx, p);
				idx++;
			}
			cs.close();
		}
		
		return polls;
	}
	
	/**
	 * Reads columns in the order of PROJECTION_ALL, with id in column 0 and article in column 1. A
	 * null resolver is turned into an exception, so the caller gets null instead of a poll without
	 * options.
	 */
	public static PollPOJO parseCursorToPOJO(Cursor cs,ContentResolver contentResolver) {
		PollPOJO p = null;
		try { 
			p = new PollPOJO(
					cs.getInt(1), // article 
					cs.getInt(0), // id 
					cs.getInt(6), // category 
					cs.getString(2), // question 
					cs.getInt(3), // votes
					(cs.getInt(4) != 0), // closed
					(cs.getInt(5) != 0), // show results
					cs.getString(7),
					cs.getInt(8),
					null);
			
			if(contentResolver != null){
				p.setOptions(PollOptionDAO.getPollOptions(contentResolver, p.getId()));
			}else{
				throw new Exception("null content resolver");
			}
		} catch (Exception e) {
			e.printStackTrace();
			p = null;
		}
		
		return p;
	}
	
	/**
	 * Removes every poll row in the category, not just one.
	 */
	private static ContentProviderOperation prepareDeleteOperation(int category){		
		return ContentProviderOperation
				.newDelete(CONTENT_URI)
				.withSelection("category_id= ?", new String[] { String.valueOf(category) })
				.withYieldAllowed(true)
				.build();
	}
	
	/**
	 * Writes the poll id to the id column, which saveVotesNumber later uses to match the row.
	 */
	private static ContentProviderOperation prepareInsertOperation(PollPOJO p) {
		return ContentProviderOperation
				.newInsert(CONTENT_URI)
				.withValue("article_id", p.getArticleId())
				.withValue("id", p.getId())
				.withValue("question", p.getQuestion())
				.withValue("votes_number", p.getVotesNumber())
				.withValue("closed", p.getClosed())
				.withValue("show_results", p.getShowResults())
				.withValue("category_id", p.getCategoryId())
				.withValue("opinion_url", p.getOpinionUrl())
				.withValue("opinion_count", p.getOpinionCount())
				.build();
	}	
	
	/**
	 * Inserts each poll followed by its non-null options in one batch, without checking for
	 * existing rows. If building any operation throws, for example on a null poll or a null
	 * options array, the method returns false before applyBatch runs.
	 */
	public static boolean saveList(ContentResolver contentResolver, SparseArray<PollPOJO> pl) {
		int ps = pl.size();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		boolean result = false;
		try {
			for (int i = 0; i < ps; i++) {
				PollPOJO p = pl.valueAt(i);
				ops.add(prepareInsertOperation(p));
				
				SparseArray<PollOptionPOJO> options = p.getOptions();
				for(int j=0; j<options.size(); j++) {
					if(options.valueAt(j)!= null) {
						ops.add(PollOptionDAO.prepareInsertOperation(options.valueAt(j),p.getId()));
					}
				}
			}
			
			contentResolver.applyBatch("pl.pelbetro.mobile", ops);
			
			
			result = true;
		} catch (Exception e) {
		}
		
		return result;
	}
	
	/**
	 * Replaces the poll for a category in one batch. If it fails, the old poll is kept and false
	 * is returned.
	 */
	public static boolean savePoll(ContentResolver contentResolver, PollPOJO p, int category_id) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		boolean result = false;
		
		try {
			//let old pool go to hell
			PollPOJO oldp = getPollByCategoryId(contentResolver, category_id);
			if(oldp != null) {
				// Options are deleted by the old poll's id, but poll rows are deleted by category.
				// So if a category has several polls, only the first one found loses its options.
				ops.add(PollOptionDAO.prepareDeleteOperation(oldp.getId()));
				ops.add(prepareDeleteOperation(category_id));
			}

			// Same batch as the deletes, applied after them.
			ops.add(prepareInsertOperation(p));
			
			SparseArray<PollOptionPOJO> options = p.getOptions();
			// New options are tied to the new poll's id, and null entries in the sparse array are
			// skipped.
			for(int i=0; i<options.size(); i++) {
				if(options.valueAt(i)!= null) {
					ops.add(PollOptionDAO.prepareInsertOperation(options.valueAt(i),p.getId()));
				}
			}				
			
			contentResolver.applyBatch("pl.pelbetro.mobile", ops);
			
			result = true;
		} catch (Exception e) {
			
		}
		return result;
	}
	
	/**
	 * Updates votes_number on every row whose id column equals question_id.
	 */
	public static boolean saveVotesNumber(ContentResolver payload, int question_id, int votes) {
		boolean result = false;
		
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			
			ops.add(ContentProviderOperation.newUpdate(CONTENT_URI)
					.withSelection("id = ?", new String[] { question_id + "" })
					.withValue("votes_number", votes)
					.build());
			
			payload.applyBatch("pl.pelbetro.mobile", ops);
			
			result = true;
		} catch (Exception e) {			
		}
		
		return result;
	}
	
	/**
	 * Removes all poll rows but leaves option rows in place.
	 */
	public static void truncate(ContentResolver contentResolver){
		contentResolver.delete(CONTENT_URI, null, null);
	}

}
