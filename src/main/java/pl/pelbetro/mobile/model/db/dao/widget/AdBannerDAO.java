/*
 * Caches ad banners in the app's content provider, with one row per VAST source URL. saveAdBanner
 * first checks whether a row with that URL exists. It then sends a single-operation batch that
 * updates the row in place or inserts a new one. getBannerBySourceUrl reads the row back by the
 * same URL, and truncate drops the whole cache.
 */
package pl.pelbetro.mobile.model.db.dao.widget;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.pojo.AdBannerPOJO;

public class AdBannerDAO {
    private static final Uri CONTENT_URI = PelbetroContract.AdBanner.CONTENT_URI;
    private AdBannerDAO() {
        // prevent instances
    }
    private static boolean getBannerByIdExists(ContentResolver contentResolver, String vastSourceUrl) {
        boolean exists = false;
        // Only the vast_url column is projected and just the row count is checked, so no row is
        // parsed; a null cursor counts as not existing.
        Cursor cursor = contentResolver.query(CONTENT_URI, new String[]{"vast_url"}, "vast_url=?", new String[]{vastSourceUrl}, null);
        if (null != cursor) {
            exists = cursor.getCount() > 0;
            cursor.close();
        }
        return exists;
    }
    public static AdBannerPOJO getBannerBySourceUrl(ContentResolver contentResolver, String vastSourceUrl) {
        AdBannerPOJO result = null;
        Cursor cursor = contentResolver.query(CONTENT_URI, PelbetroContract.AdBanner.PROJECTION_ALL, "vast_url=?", new String[]{vastSourceUrl}, null);
        if (null != cursor) {
            // When several rows share the URL, only the first one returned is used.
            if (cursor.moveToFirst()) {
                result = parseCursorToPOJO(cursor);
            }
            cursor.close();
        }
        return result;
    }
    public static AdBannerPOJO parseCursorToPOJO(Cursor cursor) {
        AdBannerPOJO adBannerPOJO;
        try {
            // Columns are read by position in the order of AdBanner.PROJECTION_ALL; the first
            // three go to the constructor and the rest to setters.
            adBannerPOJO = new AdBannerPOJO(
                    cursor.getString(0),
                    cursor.getString(1),
                    cursor.getString(2));
            adBannerPOJO.setImpressionUrlConcated(cursor.getString(3));
            adBannerPOJO.setWidth(cursor.getInt(4));
            adBannerPOJO.setHeight(cursor.getInt(5));
            adBannerPOJO.setType(cursor.getString(6));
        } catch (Exception e) {
            // Any read failure gives null, and getBannerBySourceUrl passes that straight on to its
            // caller.
            return null;
        }
        return adBannerPOJO;
    }
    private static ContentProviderOperation prepareInsertOperation(AdBannerPOJO adBannerPOJO) {
        return ContentProviderOperation.newInsert(CONTENT_URI)
                .withValue("vast_url", adBannerPOJO.getSourceUrl())
                .withValue("content", adBannerPOJO.getContent())
                .withValue("click_through", adBannerPOJO.getClickThroughUrl())
                .withValue("impression", adBannerPOJO.getImpressionUrlConcated())
                .withValue("width", adBannerPOJO.getWidth())
                .withValue("height", adBannerPOJO.getHeight())
                .withValue("type", adBannerPOJO.getType())
                .withYieldAllowed(true)
                .build();
    }
    private static ContentProviderOperation prepareUpdateOperation(AdBannerPOJO adBannerPOJO) {
        ContentProviderOperation.Builder builder;
        builder = ContentProviderOperation.newUpdate(CONTENT_URI)
                .withValue("content", adBannerPOJO.getContent())
                .withValue("click_through", adBannerPOJO.getClickThroughUrl())
                .withValue("impression", adBannerPOJO.getImpressionUrlConcated())
                .withValue("width", adBannerPOJO.getWidth())
                .withValue("height", adBannerPOJO.getHeight())
                .withValue("type", adBannerPOJO.getType());
        // The update matches on the source URL, the same key that getBannerByIdExists checks;
        // vast_url itself is not among the rewritten values.
        builder.withSelection("vast_url=?", new String[]{String.valueOf(adBannerPOJO.getSourceUrl())});
        builder.withYieldAllowed(true);
        return builder.build();
    }
    public static boolean saveAdBanner(ContentResolver contentResolver, AdBannerPOJO adBannerPOJO) {
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
        try {
            // When the URL is already present, the row is updated, otherwise a new one is
            // inserted; either way the batch holds exactly one operation.
            if (getBannerByIdExists(contentResolver, adBannerPOJO.getSourceUrl())) {
                operationList.add(prepareUpdateOperation(adBannerPOJO));
            } else {
                operationList.add(prepareInsertOperation(adBannerPOJO));
            }
            contentResolver.applyBatch("pl.pelbetro.mobile", operationList);
        } catch (Exception e) {
            // Failures from the lookup or from applyBatch are reported only as false.
            return false;
        }
        return true;
    }
    public static void truncate(ContentResolver contentResolver) {
        // A null selection deletes every cached banner.
        contentResolver.delete(CONTENT_URI, null, null);
    }
}
