/*
 * Caches the live events of a transmission in a content provider, writing each event with its own
 * id as _ID. The newest-event lookup and the event listing both order by _ID descending. Callers
 * of the listing receive an open cursor and turn its rows into LiveEventPOJO with
 * parseCursorToPOJO.
 */
package pl.pelbetro.mobile.model.db.dao;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.SparseArray;

import java.util.ArrayList;

import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.pojo.live.LiveEventPOJO;

public class LiveEventDAO {

    private static final Uri CONTENT_URI = PelbetroContract.LiveEvent.CONTENT_URI;

    /**
     * Skips rows whose content is empty and returns the highest _ID first. The caller owns the
     * cursor, which may be null, and must close it.
     */
    public static Cursor fetchAllEventsByTransmissionId(ContentResolver contentResolver, int transmissionId) {
        Cursor cursor = contentResolver.query(CONTENT_URI, PelbetroContract.LiveEvent.PROJECTION_ALL, "transmission_id=? AND content!=''", new String[]{String.valueOf(transmissionId)}, BaseColumns._ID + " DESC");
        return cursor;
    }

    /**
     * LIMIT is appended to the sort order, so at most the single highest _ID comes back. Returns 0
     * when the transmission has no events or the query gives no cursor.
     */
    public static int getNewestEventId(ContentResolver contentResolver, int transmissionId) {
        int eventId = 0;
        Cursor c = contentResolver.query(CONTENT_URI, new String[]{BaseColumns._ID}, "transmission_id=?", new String[]{String.valueOf(transmissionId)}, BaseColumns._ID + " DESC LIMIT 1 OFFSET 0");
        if (c != null) {
            if (c.moveToFirst()) {
                eventId = c.getInt(0);
            }
            c.close();
        }
        return eventId;
    }

    public static LiveEventPOJO parseCursorToPOJO(Cursor cursor) {
        LiveEventPOJO result = null;

        try {
            // Column 5 is passed before columns 3 and 4, so the argument order does not follow the
            // column order. Any failure returns null.
            result = new LiveEventPOJO(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(5),
                    cursor.getInt(3), cursor.getString(4), cursor.getString(6), cursor.getInt(7), cursor.getString(8));
        } catch (Exception e) {

        }

        return result;
    }

    private static ContentProviderOperation prepareInsertOperation(LiveEventPOJO event) {
        return ContentProviderOperation.newInsert(CONTENT_URI)
                .withValue(BaseColumns._ID, event.getId())
                .withValue("transmission_id", event.getTransmissionId())
                .withValue("content", event.getContent())
                .withValue("ico", event.getIco())
                .withValue("ico_url", event.getIcoUrl())
                .withValue("minute", event.getMinute())
                .withValue("current_score", event.getCurrentScore())
                .withValue("show_score", event.getShowScore())
                .withValue("url", event.getUrl())
                .withYieldAllowed(true)
                .build();
    }

    public static boolean saveList(ContentResolver resolver, SparseArray<LiveEventPOJO> events) {

        LiveEventPOJO event;
        int total = events.size();
        boolean result = false;
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        try {
            for (int i = 0; i < total; i++) {
                // get looks up by key, not by index, so keys must run from 0 to size-1. A missing
                // key gives null, the insert builder then throws, and false is returned with
                // nothing applied.
                event = events.get(i);
                operations.add(prepareInsertOperation(event));
            }

            resolver.applyBatch("pl.pelbetro.mobile", operations);
            result = true;
        } catch (Exception e) {
        }

        return result;
    }

}
