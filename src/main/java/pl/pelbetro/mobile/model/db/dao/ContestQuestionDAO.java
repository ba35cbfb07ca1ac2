/*
 * Reads and writes the questions of a contest through a content provider, identifying each
 * question by contest id plus its order number. Reads return questions in a SparseArray indexed by
 * order. saveList first reads which order numbers already exist for the contest and sorts them. It
 * then picks an update or an insert for each question by binary search and applies all of them as
 * one batch. The delete and insert builders are also used by ContestDAO inside its own batches.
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
import pl.pelbetro.mobile.model.pojo.ContestQuestionPOJO;

public class ContestQuestionDAO {

    private static final Uri CONTENT_URI = PelbetroContract.ContestQuestion.CONTENT_URI;

    /**
     * Fetches only the orderr column of the contest's rows. The caller must close the cursor, and
     * a null result makes saveList fail.
     */
    private static Cursor getContestQuestionForContestId(ContentResolver contentResolver, int contestId) {
        Cursor cursor = contentResolver.query(CONTENT_URI, new String[]{"orderr"}, "contest_id= ?", new String[]{String.valueOf(contestId)}, null);
        return cursor;
    }

    /**
     * Questions are keyed by their order value, so two rows with the same order leave only the
     * later one. Rows that fail to parse are skipped.
     */
    public static SparseArray<ContestQuestionPOJO> getContestQuestions(ContentResolver contentResolver, int contestId) {
        SparseArray<ContestQuestionPOJO> questions = new SparseArray<ContestQuestionPOJO>();
        ContestQuestionPOJO question;
        Cursor cursor = contentResolver.query(CONTENT_URI, PelbetroContract.ContestQuestion.PROJECTION_ALL, "contest_id=?", new String[]{String.valueOf(contestId)}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                question = parseCursorToPOJO(cursor);
                if (question != null) {
                    questions.put(question.getOrder(), question);
                }
            }
            cursor.close();
        }

        return questions;
    }

    /**
     * Reads column 0 of each row starting from the cursor's current position, which must be before
     * the first row. The values are then sorted so that Arrays.binarySearch works on them.
     */
    private static int[] getSortedExistingNumbers(Cursor c) {
        int[] orderNumbers = new int[c.getCount()];
        int i = 0;
        while (c.moveToNext()) {
            orderNumbers[i++] = c.getInt(0);
        }
        Arrays.sort(orderNumbers);
        return orderNumbers;
    }

    /**
     * Passes columns 0, 3, 1, 2 to the constructor in that order; any exception yields null.
     */
    private static ContestQuestionPOJO parseCursorToPOJO(Cursor cursor) {
        ContestQuestionPOJO question = null;
        try {
            question = new ContestQuestionPOJO(
                    cursor.getInt(0),
                    cursor.getInt(3),
                    cursor.getInt(1),
                    cursor.getString(2)
            );
        } catch (Exception e) {
        }
        return question;
    }

    public static ContentProviderOperation prepareDeleteOperation(int contestId) {
        return ContentProviderOperation.newDelete(CONTENT_URI)
                .withSelection("contest_id= ?", new String[]{String.valueOf(contestId)})
                .withYieldAllowed(true)
                .build();
    }

    public static ContentProviderOperation prepareInsertOperation(ContestQuestionPOJO q, int contestId) {
        return ContentProviderOperation.newInsert(CONTENT_URI)
                .withValue("contest_id", contestId)
                .withValue("question_id", q.getQuestionId())
                .withValue("question", q.getQuestion())
                .withValue("orderr", q.getOrder())
                .build();
    }

    /**
     * Matches a row by contest id and order, so the order number identifies a question within its
     * contest, and the new question id overwrites the stored one.
     */
    private static ContentProviderOperation prepareUpdateOperation(ContestQuestionPOJO q, int contestId) {
        return ContentProviderOperation.newUpdate(CONTENT_URI)
                .withSelection("contest_id= ? AND orderr= ?", new String[]{String.valueOf(contestId), String.valueOf(q.getOrder())})
                .withValue("question", q.getQuestion())
                .withValue("question_id", q.getQuestionId())
                .build();
    }

    /**
     * Upserts by order. With stored orders {1, 3} and incoming questions of order 1 and 2, order 1
     * is updated, order 2 is inserted and order 3 is left as it is. Null entries are skipped, and
     * any exception returns false.
     */
    public static boolean saveList(ContentResolver resolver, SparseArray<ContestQuestionPOJO> questions, int contestId) {
        ContestQuestionPOJO q;
        boolean result = false;
        int total = questions.size();
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        try {
            Cursor cursor = getContestQuestionForContestId(resolver, contestId);
            int[] existingQuestions = getSortedExistingNumbers(cursor);
            cursor.close();
            for (int i = 0; i < total; i++) {
                q = questions.valueAt(i);
                if (q != null) {
                    if (Arrays.binarySearch(existingQuestions, q.getOrder()) >= 0) {
                        operations.add(prepareUpdateOperation(q, contestId));
                    } else {
                        operations.add(prepareInsertOperation(q, contestId));
                    }
                }
            }
            resolver.applyBatch("pl.pelbetro.mobile", operations);
            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    public static void truncate(ContentResolver cr) {
        cr.delete(CONTENT_URI, null, null);
    }

}
