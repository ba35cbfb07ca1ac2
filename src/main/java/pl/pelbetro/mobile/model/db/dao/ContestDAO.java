/*
 * Stores and loads contests and their questions through a content provider, using
 * ContestQuestionDAO for the question rows. Reads map cursor rows to ContestPOJO by column
 * position and, when given a resolver, also attach the contest's questions. Writes build
 * ContentProviderOperation lists and apply them as one batch under the "pl.pelbetro.mobile"
 * authority. saveContest replaces what is stored for a category, while saveList only inserts.
 * Write failures are swallowed and reported as a false return.
 */
package pl.pelbetro.mobile.model.db.dao;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseArray;

import java.util.ArrayList;

import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.pojo.ContestPOJO;
import pl.pelbetro.mobile.model.pojo.ContestQuestionPOJO;

public class ContestDAO {

    private static final Uri CONTENT_URI = PelbetroContract.Contest.CONTENT_URI;

    /**
     * Parses only the first matching row, with its questions, and returns null when nothing
     * matches or the query gives no cursor.
     */
    private static ContestPOJO getContestByCategoryId(ContentResolver contentResolver, int categoryId) {
        ContestPOJO result = null;
        Cursor cursor = contentResolver.query(CONTENT_URI, PelbetroContract.Contest.PROJECTION_ALL, "category_id=?", new String[]{String.valueOf(categoryId)}, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = parseCursorToPOJO(cursor, contentResolver);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Keys are positions 0, 1, 2… in cursor order, not contest ids. A row that fails to parse is
     * still stored, as null. An empty result gives an empty array, never null.
     */
    public static SparseArray<ContestPOJO> getContests(ContentResolver contentResolver, int articleId) {
        SparseArray<ContestPOJO> contests = new SparseArray<ContestPOJO>();
        ContestPOJO contest;
        Cursor cursor = contentResolver.query(CONTENT_URI, PelbetroContract.Contest.PROJECTION_ALL, "article_id=?", new String[]{String.valueOf(articleId)}, null);
        if (cursor != null) {
            int i = 0;
            while (cursor.moveToNext()) {
                contest = parseCursorToPOJO(cursor, contentResolver);
                contests.put(i++, contest);
            }
            cursor.close();
        }

        return contests;
    }

    /**
     * Reads columns by index, so the column order of PelbetroContract.Contest.PROJECTION_ALL must
     * match indices 0–17 here. The flags at 2 and 14–16 are stored as integers, and any non-zero
     * value reads as true. Any exception, such as an index out of range, prints its stack trace
     * and yields null.
     */
    public static ContestPOJO parseCursorToPOJO(Cursor cursor, ContentResolver contentResolver) {
        ContestPOJO contest = null;
        try {
            contest = new ContestPOJO();

            contest.setArticleId(cursor.getInt(0));
            contest.setId(cursor.getInt(1));
            contest.setAnswered(cursor.getInt(2) != 0);
            contest.setState(cursor.getString(3));
            contest.setTitle(cursor.getString(4));
            contest.setReward(cursor.getString(5));
            contest.setDetails(cursor.getString(6));
            contest.setTimeRange(cursor.getString(7));
            contest.setPhotoUrl(cursor.getString(8));
            contest.setWinners(cursor.getString(9));
            contest.setAnswersNumber(cursor.getInt(10));
            contest.setPolicyUrl(cursor.getString(11));
            contest.setRegUrl(cursor.getString(12));
            contest.setCategoryId(cursor.getInt(13));

            contest.setPhone(cursor.getInt(14) != 0);
            contest.setCity(cursor.getInt(15) != 0);
            contest.setPesel(cursor.getInt(16) != 0);

            contest.setWinnersUrl(cursor.getString(17));

            // With a null resolver no question query runs, and the questions stay as ContestPOJO
            // initializes them.
            if (contentResolver != null) {
                SparseArray<ContestQuestionPOJO> questions = ContestQuestionDAO.getContestQuestions(contentResolver, contest.getId());
                contest.setQuestions(questions);
            }
        } catch (Exception e) {
            e.printStackTrace();
            contest = null;
        }
        return contest;
    }

    /**
     * Deletes every contest row of the category, not just one. Yield is allowed, so the provider
     * may yield its transaction at this point of a batch.
     */
    private static ContentProviderOperation prepareDeleteOperation(int categoryId) {
        return ContentProviderOperation.newDelete(CONTENT_URI)
                .withSelection("category_id= ?", new String[]{String.valueOf(categoryId)})
                .withYieldAllowed(true)
                .build();
    }

    /**
     * Column names here must stay in step with the indices read by parseCursorToPOJO. The three
     * ext_ flags are written as 1 or 0 so that the non-zero test there reads them back unchanged.
     */
    private static ContentProviderOperation prepareInsertOperation(ContestPOJO contest) {
        return ContentProviderOperation.newInsert(CONTENT_URI)
                .withValue("article_id", contest.getArticleId())
                .withValue("id", contest.getId())
                .withValue("answered", contest.getAnswered())
                .withValue("state", contest.getState())
                .withValue("title", contest.getTitle())
                .withValue("reward", contest.getReward())
                .withValue("details", contest.getDetails())
                .withValue("time_range", contest.getTimeRange())
                .withValue("photo_url", contest.getPhotoUrl())
                .withValue("winners", contest.getWinners())
                .withValue("answers_number", contest.getAnswersNumber())
                .withValue("policy_url", contest.getPolicyUrl())
                .withValue("reg_url", contest.getRegUrl())
                .withValue("category_id", contest.getCategoryId())

                .withValue("ext_phone", contest.getPhone() ? 1 : 0)
                .withValue("ext_city", contest.getCity() ? 1 : 0)
                .withValue("ext_pesel", contest.getPesel() ? 1 : 0)

                .withValue("winners_url", contest.getWinnersUrl())
                .build();
    }

    /**
     * Marks the contest with this id as answered and stores its answer count in one update.
     * Returns false only if building or applying the batch throws, so an id with no row still
     * returns true.
     */
    public static boolean saveAnsweredWithAnswersNumber(ContentResolver cr, int id, int answersNumber) {
        boolean result = true;

        try {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

            ContentProviderOperation operation = ContentProviderOperation.newUpdate(CONTENT_URI)
                    .withSelection("id = ?", new String[]{String.valueOf(id)})
                    .withValue("answers_number", answersNumber)
                    .withValue("answered", true)
                    .build();
            operations.add(operation);
            cr.applyBatch("pl.pelbetro.mobile", operations);
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * Deletes the stored contest's questions (found by its id) and every contest row with this
     * categoryId, then inserts the new contest and its non-null questions under contest.getId().
     * The insert writes contest.getCategoryId(), not the categoryId argument. Returns false on any
     * exception, including a null questions array; a failure before applyBatch means nothing is
     * applied.
     */
    public static boolean saveContest(ContentResolver resolver, ContestPOJO contest, int categoryId) {
        boolean result = false;

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        try {
            // The lookup has to run before the batch is built, because the old contest's id is
            // needed to target its question rows.
            ContestPOJO contestDB = getContestByCategoryId(resolver, categoryId);
            if (contestDB != null) {
                operations.add(ContestQuestionDAO.prepareDeleteOperation(contestDB.getId()));
                operations.add(prepareDeleteOperation(categoryId));
            }
            // Same batch as the deletes, applied after them.
            operations.add(prepareInsertOperation(contest));
            SparseArray<ContestQuestionPOJO> questions = contest.getQuestions();
            for (int i = 0; i < questions.size(); i++) {
                if (questions.valueAt(i) != null) {
                    operations.add(ContestQuestionDAO.prepareInsertOperation(questions.valueAt(i), contest.getId()));
                }
            }
            resolver.applyBatch("pl.pelbetro.mobile", operations);
            result = true;
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Inserts every contest and its non-null questions in one batch without deleting anything
     * first. A null contest or null questions array throws before applyBatch, so nothing is
     * written and false is returned.
     */
    public static boolean saveList(ContentResolver resolver, SparseArray<ContestPOJO> contests) {
        ContestPOJO entity;
        boolean result = false;
        int total = contests.size();
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        try {
            for (int i = 0; i < total; i++) {
                entity = contests.valueAt(i);
                operations.add(prepareInsertOperation(entity));
                SparseArray<ContestQuestionPOJO> questions = entity.getQuestions();
                for (int j = 0; j < questions.size(); j++) {
                    if (questions.valueAt(j) != null) {
                        operations.add(ContestQuestionDAO.prepareInsertOperation(questions.valueAt(j), entity.getId()));
                    }
                }
            }
            resolver.applyBatch("pl.pelbetro.mobile", operations);
            result = true;
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Removes every contest row; question rows are kept and are cleared separately by
     * ContestQuestionDAO.truncate.
     */
    public static void truncate(ContentResolver cr) {
        cr.delete(CONTENT_URI, null, null);
    }

}
