/*
 * Stores the list of web services shown by the app, each a row ordered by its orderr column, and
 * maps rows to WebServicePOJO and back. List-valued fields are flattened into one column joined by
 * "_&&&_" through toOneLine and split back by toArray. Lookups pick services by type, by
 * visibility or by position among visible rows, always sorted by orderr. saveList only inserts and
 * is guarded by a static flag so that a save attempted while another is running is refused.
 */
package pl.pelbetro.mobile.model.db.dao;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;

import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.pojo.WebServicePOJO;

public class WebServiceDAO {
    /**
     * Joins list values in a single column; toOneLine and toArray both depend on it, so changing
     * it makes already stored rows unreadable as lists.
     */
    private static final String SEPARATOR = "_&&&_";
    private static final Uri CONTENT_URI = PelbetroContract.WebService.CONTENT_URI;
    /**
     * Set for the duration of saveList; while it is true, further saveList calls return false at
     * once.
     */
    private static boolean isStoringCurrently;

    private WebServiceDAO() {
    }

    /**
     * When several rows share a type, the one with the lowest orderr is returned; null when none
     * match or parsing fails.
     */
    public static WebServicePOJO getServiceByType(ContentResolver cr,
                                                  String type) {
        Cursor cursor = cr.query(CONTENT_URI, PelbetroContract.WebService.PROJECTION_ALL,
                "type" + "=?", new String[]{type},
                "orderr" + " ASC");
        WebServicePOJO service = null;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                service = parseCursorToPOJO(cursor);
            }
            cursor.close();
        }
        return service;
    }

    public static ArrayList<WebServicePOJO> getAllServices(ContentResolver cr) {
        ArrayList<WebServicePOJO> result = new ArrayList<WebServicePOJO>();
        Cursor cursor = cr.query(CONTENT_URI, PelbetroContract.WebService.PROJECTION_ALL, null,
                null, "orderr" + " ASC");
        if (cursor != null) {
            int i = 0;
            while (cursor.moveToNext()) {
                // Inserting at index i equals appending, so the result keeps the orderr ascending
                // order. A row that fails to parse adds null.
                result.add(i, parseCursorToPOJO(cursor));
                i++;
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Only rows whose visible column equals 1 are included, in orderr order.
     */
    public static ArrayList<String> getAllVisibleServicesNames(ContentResolver cr) {
        Cursor cursor = cr.query(CONTENT_URI,
                new String[]{"fullname"}, "visible" + "=?",
                new String[]{String.valueOf(1)},
                "orderr" + " ASC");
        ArrayList<String> aux = new ArrayList<String>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                aux.add(cursor.getString(0));
            }
            cursor.close();
        }
        return aux;
    }

    /**
     * The LIMIT and OFFSET clause is appended to the sort order, so index 0 is the first visible
     * service by orderr. An index past the last visible row gives null.
     */
    public static WebServicePOJO getVisibleServiceAtPosition(
            ContentResolver cr, int index) {
        Cursor cursor = cr.query(
                CONTENT_URI,
                PelbetroContract.WebService.PROJECTION_ALL,
                "visible" + "=?",
                new String[]{String
                        .valueOf(1)},
                "orderr" + " ASC LIMIT 1 OFFSET " + index);
        WebServicePOJO service = null;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                service = parseCursorToPOJO(cursor);
            }
            cursor.close();
        }
        return service;
    }


    public static boolean isServicePinnable(ContentResolver cr, String type) {
        WebServicePOJO servicePOJO = getServiceByType(cr, type);
        return servicePOJO != null && servicePOJO.getPinnable();

    }

    /**
     * Columns 6 and 7 become booleans when non-zero; columns 4, 9, 10 and 11 are decoded by
     * toArray. Any read error returns null.
     */
    private static WebServicePOJO parseCursorToPOJO(Cursor c) {
        WebServicePOJO wsp;
        try {
            wsp = new WebServicePOJO(c.getString(0),
                    c.getString(1),
                    c.getString(2), c.getInt(3), toArray(c.getString(4)),
                    c.getString(5), c.getInt(6) != 0, c.getInt(7) != 0,
                    c.getString(8), toArray(c.getString(9)),
                    toArray(c.getString(10)),
                    toArray(c.getString(11)),
                    c.getInt(12));
        } catch (Exception ex) {
            wsp = null;
        }
        return wsp;
    }

    private static ContentProviderOperation prepareInsertOperation(WebServicePOJO service) {
        return ContentProviderOperation.newInsert(CONTENT_URI)
                .withValue("fullname", service.getFullname())
                .withValue("shortname", service.getShortname())
                .withValue("icon", service.getIcon())
                .withValue("orderr", service.getOrder())
                .withValue("base_url", toOneLine(service.getBaseUrl()))
                .withValue("type", service.getType())
                .withValue("visible", service.getVisible())
                .withValue("pinnable", service.getPinnable())
                .withValue("color", service.getColor())
                .withValue("share_excl", toOneLine(service.getPtrExcluded()))
                .withValue("ptr_excl", toOneLine(service.getShareExcluded()))
                .withValue("single_item", toOneLine(service.getSingleItem()))
                .withValue("bottom_bar_index", service.getBottomBarIndex())
                .withYieldAllowed(true)
                .build();
    }

    /**
     * Refuses and returns false when a save is already running or when the list is null or empty.
     * Otherwise it queues one insert per element, with no check against existing rows, and applies
     * them as one batch.
     */
    public static boolean saveList(ContentResolver cr, WebServicePOJO.List list) {
        if (isStoringCurrently) {
            return false;
        }

        if (list == null) {
            return false;
        }

        int size = 0;
        if ((size = list.size()) == 0) {
            return false;
        }

        // The flag is cleared after the batch, whether it succeeded or an Exception was caught.
        isStoringCurrently = true;

        boolean result = true;
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        try {
            for (int i = 0; i < size; i++) {
                operations.add(prepareInsertOperation(list.get(i)));
            }

            cr.applyBatch("pl.pelbetro.mobile", operations);
        } catch (Exception ex) {
            result = false;
        }

        isStoringCurrently = false;

        return result;
    }

    /**
     * Null stays null. Text without the separator becomes a one-element list, and "a_&&&_b"
     * becomes ["a", "b"].
     */
    private static ArrayList<String> toArray(String text) {
        if (text == null) {
            return null;
        }

        ArrayList<String> aux = new ArrayList<String>();
        if (!text.contains(SEPARATOR)) {
            aux.add(text);
        } else {
            aux.addAll(Arrays.asList(text.split(SEPARATOR)));
        }
        return aux;
    }

    /**
     * A one-element list is stored as its value with no separator, matching toArray. An empty list
     * produces an empty string.
     */
    private static String toOneLine(ArrayList<String> list) {
        if (list == null) {
            return null;
        }

        if (list.size() == 1) {
            return list.get(0);
        }
        StringBuilder sb = new StringBuilder();

        for (String val : list) {
            sb.append(SEPARATOR).append(val);
        }

        // Each value is prefixed with SEPARATOR and the first prefix is removed: ["a", "b"] gives
        // "a_&&&_b".
        return sb.toString().replaceFirst(SEPARATOR, "");
    }

    public static void truncate(ContentResolver cr) {
        cr.delete(CONTENT_URI, null, null);
    }

}
