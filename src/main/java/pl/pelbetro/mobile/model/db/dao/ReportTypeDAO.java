/*
 * Stores and reads report types through a ContentResolver, keeping each type's phrase list in a
 * single text column joined by the "_&&_" separator. getList parses every row. saveList checks
 * each id with a query, queues an update or an insert, and applies them all in one batch.
 * phrasesToString and phrasesToArray are the write and read sides of the same encoding and must
 * stay in step.
 */
package pl.pelbetro.mobile.model.db.dao;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import app.util2.TextFormatter;

import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.pojo.ReportTypePOJO;

public class ReportTypeDAO {
    private static final Uri CONTENT_URI = PelbetroContract.ReportType.CONTENT_URI;

    /**
     * Separator between phrases inside the phrases column; a phrase that itself contains this text
     * would be split into two on read.
     */
    private final static String SEP = "_&&_";

    // check if report type id is already present in db
    private static boolean checkReportTypeIdExists(ContentResolver cr,
                                                   int reportTypeId) {
        boolean exists = false;
        Cursor c = cr.query(CONTENT_URI, new String[]{"_id"},
                "_id" + "=?",
                new String[]{String.valueOf(reportTypeId)}, null);
        if (c != null) {
            exists = c.getCount() > 0;
            c.close();
        }
        return exists;
    }

    /**
     * Rows come back in provider order, since no sort order is given. A row that fails to parse is
     * added as null.
     */
    public static ReportTypePOJO.List getList(ContentResolver cr) {
        ReportTypePOJO.List types = new ReportTypePOJO.List();

        Cursor cursor = cr.query(CONTENT_URI, PelbetroContract.ReportType.PROJECTION_ALL, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                types.add(parseCursorToPOJO(cursor));
            }
            cursor.close();
        }
        return types;
    }

    /**
     * Column 3 is read as an int and any value above zero counts as default; column 4 holds the
     * joined phrases. Errors are printed and the method returns null.
     */
    private static ReportTypePOJO parseCursorToPOJO(Cursor c) {
        ReportTypePOJO rtp = null;
        try {
            String[] phrasesArray = phrasesToArray(c.getString(4));
            boolean isDefault = c.getInt(3) > 0;
            rtp = new ReportTypePOJO(c.getInt(0), c.getString(1),
                    c.getString(2), isDefault, new ArrayList<String>(
                    Arrays.asList(phrasesArray)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rtp;
    }

    /**
     * Null or text-free input gives an empty array rather than null. Otherwise the text is split
     * on SEP, so "a_&&_b" gives ["a", "b"].
     */
    private static String[] phrasesToArray(String line) {
        String[] arr = null;
        if (!TextFormatter.INSTANCE.hasText(line)) {
            return new String[]{};
        }
        arr = line.split(SEP);
        return arr;
    }

    /**
     * A null or empty list is stored as an empty string, which phrasesToArray reads back as an
     * empty array.
     */
    private static String phrasesToString(ArrayList<String> phrases) {
        if (phrases == null || phrases.size() == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String phrase : phrases) {
            sb.append(SEP).append(phrase);
        }
        // Each phrase is prefixed with SEP, and the first prefix is then removed: ["a", "b"]
        // builds "_&&_a_&&_b" and returns "a_&&_b".
        return sb.toString().replaceFirst(SEP, "");
    }

    private static ContentProviderOperation prepareInsertOperation(ReportTypePOJO rtp) {
        String phrases = phrasesToString(rtp.getPhrases());
        return ContentProviderOperation.newInsert(CONTENT_URI)
                .withValue("_id", rtp.getId())
                .withValue("name", rtp.getName())
                .withValue("url", rtp.getUrl())
                .withValue("_default", rtp.getDefault())
                .withValue("phrases", phrases)
                .withYieldAllowed(true)
                .build();
    }

    private static ContentProviderOperation prepareUpdateOperation(ReportTypePOJO rtp) {
        ContentProviderOperation op = ContentProviderOperation
                .newUpdate(CONTENT_URI)
                .withValue("name", rtp.getName())
                .withValue("_default", rtp.getDefault())
                .withValue("url", rtp.getUrl())
                .withValue("phrases", phrasesToString(rtp.getPhrases()))
                .withSelection("_id" + "=?",
                        new String[]{String.valueOf(rtp.getId())})
                .withYieldAllowed(true).build();
        return op;
    }

    /**
     * Iterates in list order, unlike the report saver, and returns false after printing the stack
     * trace on any failure.
     */
    public static boolean saveList(ContentResolver cr, ReportTypePOJO.List list) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        try {
            Iterator<ReportTypePOJO> it = list.iterator();
            while (it.hasNext()) {
                ReportTypePOJO pojo = it.next();
                if (checkReportTypeIdExists(cr, pojo.getId())) {
                    operations.add(prepareUpdateOperation(pojo));
                } else {
                    operations.add(prepareInsertOperation(pojo));
                }
            }
            cr.applyBatch("pl.pelbetro.mobile", operations);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void truncate(ContentResolver cr) {
        cr.delete(CONTENT_URI, null, null);
    }

}
