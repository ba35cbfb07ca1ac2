package app.core.database;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

/**
 * Runs one content provider query off the main thread, through the callback's ContentResolver,
 * and hands the cursor to the callback on the main thread (null when there is no resolver). Like
 * every AsyncTask it runs once; a new read needs a new reader.
 */
public class AsyncDatabaseReader extends AsyncTask<Void, Void, Cursor> {

    public interface Callback {
        /** Resolver to query through; null skips the query. */
        ContentResolver getContentResolver();

        /** Receives the cursor (or null); the callback owns and closes it. */
        void updateWidgetData(Cursor cursor);
    }

    private final Callback callback;
    private final Uri contentUri;
    private final String[] projection;
    private final String selection;
    private final String[] selectionArgs;
    private final String sortOrder;

    public AsyncDatabaseReader(Callback callback, Uri contentUri, String[] projection, String selection,
                               String[] selectionArgs, String sortOrder) {
        this.callback = callback;
        this.contentUri = contentUri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
    }

    @Override
    protected Cursor doInBackground(Void... params) {
        ContentResolver resolver = callback.getContentResolver();
        if (resolver == null) {
            return null;
        }
        Cursor cursor = resolver.query(contentUri, projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            // Fills the cursor window here rather than on the main thread.
            cursor.getCount();
        }
        return cursor;
    }

    @Override
    protected void onPostExecute(Cursor cursor) {
        callback.updateWidgetData(cursor);
    }

    @Override
    protected void onCancelled(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }
}
