package pl.pelbetro.mobile.model.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Serves every table of PelbetroContract under content://pl.pelbetro.mobile/<table> over
 * DatabaseHelper. A "LIMIT" query parameter limits a query. Each
 * change notifies the table URI, so CursorLoaders and cursor adapters reload; a batch notifies
 * once, after it is committed.
 */
public class PelbetroContentProvider extends ContentProvider {

    private static final String[] TABLES = {
            PelbetroContract.WidgetCategory.TABLE_NAME, PelbetroContract.WebService.TABLE_NAME,
            PelbetroContract.News.TABLE_NAME, PelbetroContract.NewsStored.TABLE_NAME,
            PelbetroContract.NewsRead.TABLE_NAME, PelbetroContract.Article.TABLE_NAME,
            PelbetroContract.ArticleStored.TABLE_NAME, PelbetroContract.ArticleAuthor.TABLE_NAME,
            PelbetroContract.ArticleLink.TABLE_NAME, PelbetroContract.ArticleTable.TABLE_NAME,
            PelbetroContract.ArticleRank.TABLE_NAME, PelbetroContract.ArticleRankObject.TABLE_NAME,
            PelbetroContract.ArticleRelated.TABLE_NAME, PelbetroContract.ArticleEventRelated.TABLE_NAME,
            PelbetroContract.ArticlePlaceRelated.TABLE_NAME, PelbetroContract.ArticlePhoto.TABLE_NAME,
            PelbetroContract.ArticleGalleryPhoto.TABLE_NAME, PelbetroContract.ArticleVideo.TABLE_NAME,
            PelbetroContract.ArticleSportResult.TABLE_NAME, PelbetroContract.ArticleBeforeAfter.TABLE_NAME,
            PelbetroContract.ArticlePanorama.TABLE_NAME, PelbetroContract.ArticleOpinion.TABLE_NAME,
            PelbetroContract.ArticleList.TABLE_NAME, PelbetroContract.ArticleAd.TABLE_NAME,
            PelbetroContract.Report.TABLE_NAME, PelbetroContract.ReportType.TABLE_NAME,
            PelbetroContract.AdBanner.TABLE_NAME, PelbetroContract.LiveEvent.TABLE_NAME,
            PelbetroContract.Contest.TABLE_NAME, PelbetroContract.ContestQuestion.TABLE_NAME,
            PelbetroContract.ContestTeaser.TABLE_NAME, PelbetroContract.Poll.TABLE_NAME,
            PelbetroContract.PollOption.TABLE_NAME, PelbetroContract.MoviePremieres.TABLE_NAME,
            PelbetroContract.TVNews.TABLE_NAME, PelbetroContract.UpcomingEvents.TABLE_NAME,
            PelbetroContract.Weather.TABLE_NAME, PelbetroContract.Slider.TABLE_NAME,
            PelbetroContract.Motto.TABLE_NAME, PelbetroContract.PushMessage.TABLE_NAME
    };

    // Match code: the table's index.
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < TABLES.length; i++) {
            MATCHER.addURI(PelbetroContract.AUTHORITY, TABLES[i], i);
        }
    }

    private DatabaseHelper helper;

    // Table URIs changed inside the running batch, notified after it commits; null outside one.
    private final ThreadLocal<Set<Uri>> batchChanges = new ThreadLocal<>();

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    }

    private static int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    private static Uri tableUri(int code) {
        return Uri.parse("content://" + PelbetroContract.AUTHORITY + "/" + TABLES[code]);
    }

    private void notifyChange(Uri uri) {
        Set<Uri> changes = batchChanges.get();
        if (changes != null) {
            changes.add(uri);
        } else {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    @Override
    public String getType(Uri uri) {
        int code = match(uri);
        return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + PelbetroContract.AUTHORITY + ".model." + TABLES[code];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = match(uri);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query(TABLES[code], projection, selection, selectionArgs,
                null, null, sortOrder, uri.getQueryParameter("LIMIT"));
        cursor.setNotificationUri(getContext().getContentResolver(), tableUri(code));
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        long rowId = helper.getWritableDatabase().insert(TABLES[code], null, values);
        if (rowId == -1) {
            return null;
        }
        notifyChange(tableUri(code));
        return Uri.withAppendedPath(tableUri(code), String.valueOf(rowId));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        int count = helper.getWritableDatabase().update(TABLES[code], values, selection, selectionArgs);
        if (count > 0) {
            notifyChange(tableUri(code));
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        int count = helper.getWritableDatabase().delete(TABLES[code], selection, selectionArgs);
        if (count > 0) {
            notifyChange(tableUri(code));
        }
        return count;
    }

    /**
     * Runs the whole batch in one transaction: a failing operation rolls back the ones before it.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = helper.getWritableDatabase();
        Set<Uri> changes = new HashSet<>();
        batchChanges.set(changes);
        ContentProviderResult[] results;
        db.beginTransaction();
        try {
            results = super.applyBatch(operations);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            batchChanges.remove();
        }
        for (Uri uri : changes) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return results;
    }
}
