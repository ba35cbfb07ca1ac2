/*
 * Keeps per-category news lists in a content provider and answers paging queries about them. Lists
 * are ordered by the newest flag and then by weight, both descending, and the position-to-id
 * lookups use the same order. saveList merges a downloaded page into a category: it reads the
 * stored ids, updates the rows it already has and inserts the rest in one batch. For a fresh load
 * it first zeroes the old weights, so rows missing from the page can be dropped afterwards by
 * weight.
 */
package pl.pelbetro.mobile.model.db.dao;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.pojo.NewsPOJO;

public class NewsDAO {

    private static final Uri CONTENT_URI = PelbetroContract.News.CONTENT_URI;

    private NewsDAO() {
    }

    /**
     * Sets weight to 0 on every row of the category and returns how many rows changed. saveList
     * uses this to mark rows before a fresh load.
     */
    private static int clearOldWeight(ContentResolver contentResolver, int categoryId) {
        ContentValues values = new ContentValues();
        values.put("weight", 0);
        return contentResolver.update(CONTENT_URI, values, "category_id=" + categoryId, null);
    }

    /**
     * Uses count(*) as the projection so the provider returns one row holding the count. Returns 0
     * when there is no cursor.
     */
    public static int countAllNewsByCategoryID(ContentResolver contentResolver, int categoryId) {
        int count = 0;
        Cursor cursor = contentResolver.query(CONTENT_URI, new String[]{"count(*) AS cnt"}, "category_id=" + categoryId, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Parses the whole row just to read its category. Returns -1 when the id is unknown or the row
     * fails to parse.
     */
    public static int getCategoryIdByNewsId(ContentResolver contentResolver, int newsId) {

        int category = -1;

        Cursor cursor = contentResolver.query(CONTENT_URI, PelbetroContract.News.PROJECTION_ALL, BaseColumns._ID + "=" + newsId, null, "newest DESC, weight DESC LIMIT 1 OFFSET 0");
        NewsPOJO entity;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                entity = parseCursorToPOJO(cursor);
                if (entity != null) {
                    category = entity.getCategoryId();
                }
            }
            cursor.close();
        }
        return category;

    }

    /**
     * The caller must close the returned cursor. saveList wraps this call, so a null cursor there
     * counts as having no stored ids.
     */
    private static Cursor getIdsForNews(ContentResolver contentResolver, int categoryId) {
        Cursor cursor = contentResolver.query(CONTENT_URI, new String[]{BaseColumns._ID}, "category_id=" + categoryId, null, null);
        return cursor;
    }

    /**
     * The limit is appended to the sort order string. A row that fails to parse is added as null,
     * so the list may hold null entries.
     */
    public static ArrayList<NewsPOJO> getNewsByCategoryId(ContentResolver contentResolver, int categoryId, int limit) {
        ArrayList<NewsPOJO> list = new ArrayList<NewsPOJO>();
        NewsPOJO entity;
        Cursor cursor = contentResolver.query(CONTENT_URI, PelbetroContract.News.PROJECTION_ALL, "category_id=" + categoryId, null, "newest DESC, weight DESC LIMIT " + limit + " OFFSET 0");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                entity = parseCursorToPOJO(cursor);
                list.add(entity);
            }
            cursor.close();
        }

        return list;
    }

    /**
     * Returns null when no row has this id.
     */
    public static NewsPOJO getNewsById(ContentResolver contentResolver, int newsId) {

        NewsPOJO entity = null;

        Cursor cursor = contentResolver.query(CONTENT_URI, PelbetroContract.News.PROJECTION_ALL, BaseColumns._ID + "=" + newsId, null, "newest DESC, weight DESC LIMIT 1 OFFSET 0");

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                entity = parseCursorToPOJO(cursor);
            }
            cursor.close();
        }
        return entity;
    }

    /**
     * offset is a zero-based position among the category's rows with open_in_webview=0, in the
     * same order getPositionForNewsId uses, so the two methods invert each other. Returns 0 when
     * nothing is at that position.
     */
    public static int getNewsIdForPosition(ContentResolver cr, int offset, int categoryId) {
        int id = 0;
        Cursor cursor = cr.query(CONTENT_URI, new String[]{BaseColumns._ID}, "category_id=" + categoryId + " AND open_in_webview=0", null, "newest DESC, weight DESC LIMIT 1 OFFSET " + offset);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                id = cursor.getInt(0);
            }
            cursor.close();
        }
        return id;
    }


    /**
     * Walks the ordered ids until it finds a match and returns that cursor position, or -1 if the
     * id is absent. Example: for ordered ids 42, 17, 99 and displayedObjectId 17 it returns 1, and
     * getNewsIdForPosition with offset 1 gives 17 back.
     */
    public static int getPositionForNewsId(ContentResolver cr, int displayedObjectId, int categoryId) {
        Cursor cursor = cr.query(CONTENT_URI, new String[]{BaseColumns._ID}, "category_id=" + categoryId + " AND open_in_webview=0", null, "newest DESC, weight DESC");
        if (cursor != null) {
            int id;
            while (cursor.moveToNext()) {
                id = cursor.getInt(0);
                if (id == displayedObjectId) {
                    id = cursor.getPosition();
                    cursor.close();
                    return id;
                }
            }
            cursor.close();
        }
        return -1;
    }

    /**
     * The cursor must be before its first row. The result is sorted so that saveList can
     * binary-search it.
     */
    private static int[] getSortedExistingIds(Cursor c) {
        int[] ids = new int[c.getCount()];
        int i = 0;
        while (c.moveToNext()) {
            ids[i++] = c.getInt(0);
        }
        Arrays.sort(ids);
        return ids;
    }

    /**
     * Column 4 holds the publish time in milliseconds; it is passed to the constructor as a
     * decimal string and then set again as a Date. Columns 11 and 12 read true for any non-zero
     * value, but column 13 only for exactly 1. Any exception yields null.
     */
    public static NewsPOJO parseCursorToPOJO(Cursor cursor) {
        NewsPOJO entity = null;
        try {
            entity = new NewsPOJO(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3),
                    cursor.getInt(5), cursor.getLong(4) + "", cursor.getInt(6), cursor.getInt(7), cursor
                    .getInt(8), cursor.getInt(9), cursor.getString(10), cursor.getInt(11) != 0,
                    cursor.getInt(12) != 0, 0L, cursor.getInt(13) == 1, cursor.getString(14));
            entity.setPublicateDate(new Date(cursor.getLong(4)));
        } catch (Exception e) {
            entity = null;
        }

        return entity;
    }

    /**
     * _ID is set from the object's own id, which lets saveList match incoming news against stored
     * ids.
     */
    private static ContentProviderOperation prepareInsertOperation(NewsPOJO object, int categoryId) {
        return ContentProviderOperation.newInsert(CONTENT_URI)
                .withValue(BaseColumns._ID, object.getId())
                .withValue("category_id", categoryId)
                .withValue("title", object.getTitle())
                .withValue("photo_url", object.getPhotoUrl())
                .withValue("publicate_date", object.getPublicateDate().getTime())
                .withValue("comments_number", object.getCommentsNumber())
                .withValue("weight", object.getWeight())
                .withValue("is_important", object.getImportant())
                .withValue("is_new", object.isNew())
                .withValue("is_sponsored", object.getSponsored())
                .withValue("sponsored_label", object.getSponsoredLabel())
                .withValue("newest", object.getNewest())
                .withValue("visible_on_mainpage", object.getVisibleOnLanding())
                .withValue("open_in_webview", object.getOpenInWebview())
                .withValue("url", object.getUrl())
                .withYieldAllowed(true)
                .build();
    }

    /**
     * Updates do not touch is_sponsored or sponsored_label, so those keep their stored
     * values.
     */
    private static ContentProviderOperation prepareUpdateOperation(NewsPOJO object, int categoryId) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(CONTENT_URI)
                .withValue("title", object.getTitle())
                .withValue("photo_url", object.getPhotoUrl())
                .withValue("publicate_date", object.getPublicateDate().getTime())
                .withValue("comments_number", object.getCommentsNumber())
                .withValue("weight", object.getWeight())
                .withValue("is_new", object.isNew())
                .withValue("is_important", object.getImportant())
                .withValue("newest", object.getNewest())
                .withValue("visible_on_mainpage", object.getVisibleOnLanding())
                .withValue("open_in_webview", object.getOpenInWebview())
                .withValue("url", object.getUrl())
                .withYieldAllowed(true);
        // The selection includes the category, so the same news id stored under another category
        // is not changed.
        builder.withSelection(BaseColumns._ID + "=? AND category_id= ?", new String[]{String.valueOf(object.getId()), String.valueOf(categoryId)});
        return builder.build();
    }

    /**
     * Returns true only when the batch applies. The weight reset done before the batch is not
     * undone if the batch fails.
     */
    public static boolean saveList(ContentResolver resolver, NewsPOJO.List list, int categoryId, boolean fromBeginning, boolean truncate) {

        NewsPOJO entity;
        boolean result = false;

        int[] existingNews;
        try {
            Cursor cursor = getIdsForNews(resolver, categoryId);
            existingNews = getSortedExistingIds(cursor);
            cursor.close();
        } catch (Exception e) {
            existingNews = new int[0];
        }

        // With no stored rows there is nothing to append to, so the page is treated as a fresh
        // load.
        if (existingNews.length == 0) {
            fromBeginning = true;
        }

        int total = list.size();
        int i;

        // On a fresh load the first item gets the highest weight: with 3 items, indices 0, 1 and 2
        // get weights 3, 2 and 1. Every item's newest flag becomes fromBeginning, so a fresh load
        // sorts above pages saved later with newest false.
        for (i = total - 1; i >= 0; i--) {
            if (fromBeginning) {
                list.get(i).setWeight(total - i);
            }
            list.get(i).setNewest(fromBeginning);
        }

        // Zeroing the weights runs outside the batch and marks every stored row of the category.
        // Rows that this page updates get a fresh weight back, and the rows left at weight 0 are
        // the ones truncateZeroWeights removes.
        if (fromBeginning) {
            clearOldWeight(resolver, categoryId);
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        try {

            if (existingNews.length > 0) {
                // Walks backwards so that list.remove(i) never shifts an entry that has not been
                // visited yet. The removal changes the caller's list, which afterwards holds only
                // the news that gets inserted.
                for (i = total - 1; i >= 0; i--) {
                    entity = list.get(i);
                    if (Arrays.binarySearch(existingNews, entity.getId()) >= 0) {
                        operations.add(prepareUpdateOperation(entity, categoryId));
                        list.remove(i);
                    }
                }
            }
            // Only ids not already stored remain, so each one becomes an insert.
            total = list.size();
            for (i = 0; i < total; i++) {
                operations.add(prepareInsertOperation(list.get(i), categoryId));
            }

            resolver.applyBatch("pl.pelbetro.mobile", operations);
            // Runs after the batch, so it removes only rows still at weight 0. On a fresh load
            // these include every stored news absent from the page, since each page item got a
            // weight of at least 1.
            if (truncate) {
                truncateZeroWeights(resolver, categoryId);
            }
            result = true;
        } catch (Exception e) {
        }

        return result;

    }

    /**
     * Deletes the news of every category.
     */
    public static void truncate(ContentResolver cr) {
        cr.delete(CONTENT_URI, null, null);
    }

    private static void truncateZeroWeights(ContentResolver contentResolver, int categoryId) {
        contentResolver.delete(CONTENT_URI, "category_id=" + categoryId + " AND weight=0", null);
    }

}
