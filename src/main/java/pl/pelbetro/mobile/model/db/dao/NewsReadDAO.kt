/*
 * Records which news items have been read, keyed by id, through the app's content provider.
 * getNewsById reports whether a NewsRead row with that _id exists, and insertNewsRead adds such a
 * row as a one-operation batch. Neither method keeps state, so they can be called in any order.
 */
package pl.pelbetro.mobile.model.db.dao

import android.annotation.SuppressLint
import android.content.ContentProviderOperation
import android.content.ContentResolver
import pl.pelbetro.mobile.model.db.PelbetroContract

@SuppressLint("Recycle")
class NewsReadDAO {

    companion object {
        private val CONTENT_URI = PelbetroContract.NewsRead.CONTENT_URI

        /**
         * Returns true only when the query gives a cursor with at least one row. A null cursor or
         * an empty result gives false, and the cursor is closed on both branches.
         */
        fun getNewsById(contentResolver: ContentResolver, id: Int): Boolean {
            val cursor = contentResolver.query(
                    CONTENT_URI,
                    PelbetroContract.NewsRead.PROJECTION_ALL,
                    "_id=$id",
                    null,
                    null
            )
            var result = false
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    cursor.close()
                    result = true
                } else {
                    cursor.close()
                }
            }
            return result
        }

        fun insertNewsRead(id: Int, contentResolver: ContentResolver): Boolean {
            val operation = ContentProviderOperation.newInsert(CONTENT_URI)
                    .withValue("_id", id)
                    .withYieldAllowed(true)
                    .build()
            // Any exception thrown by the batch is caught and turned into false, so callers only
            // ever see success or failure.
            return try {
                contentResolver.applyBatch("pl.pelbetro.mobile", arrayListOf(operation))
                true
            } catch (e: Exception) {
                false
            }
        }
    }
}
