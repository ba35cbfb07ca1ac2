/*
 * Describes one photo or video attached to an alert: its content URI, a type code and a byte size
 * measured once at construction. The ContentResolver constructor measures the size through
 * calculateAttachmentSize. The Parcel constructor and writeToParcel carry only the URI, type and
 * size, so a thumbnail is never parceled and generateThumb rebuilds it after unparceling.
 * generateThumb caches its bitmap in thumb, and getSize converts the stored size using the MB or
 * kB factors.
 */
package pl.pelbetro.mobile.model

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import app.util2.PhotoUtils
import pl.pelbetro.mobile.activity.AlertActivity
import java.io.File
import java.io.IOException

class AlertAttachment : Parcelable {
    var uri: Uri?
    var type: Int
    var sizeInBytes: Long
    var thumb: Bitmap? = null
        private set

    constructor(cr: ContentResolver, uri: Uri, type: Int) {
        this.uri = uri
        this.type = type
        sizeInBytes = calculateAttachmentSize(cr, uri)
    }

    constructor(`in`: Parcel) {
        uri = Uri.parse(`in`.readString())
        type = `in`.readInt()
        sizeInBytes = `in`.readLong()
    }

    /**
     * Returns the cached thumb if one exists. Otherwise photos are decoded at the requested size
     * and videos take a frame from MediaMetadataRetriever, and AlertActivity.AttachmentException
     * is thrown when no bitmap results. A type other than the two constants returns null without
     * throwing.
     */
    @Throws(IOException::class)
    fun generateThumb(ctx: Context, size: Int): Bitmap? {
        if (thumb != null) return thumb
        if (type == TYPE_PHOTO) {
            val cr = ctx.contentResolver
            thumb = PhotoUtils.decodeScaledBitmap(cr, uri!!, size)
            if (thumb == null) throw AlertActivity.AttachmentException()
        } else if (type == TYPE_VIDEO) {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(ctx, uri)
                // On API 27 and later a scaled frame near 100 microseconds is tried first. A null
                // result is turned into an exception, so either failure falls back to the
                // full-size frameAtTime.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    try {
                        thumb = retriever.getScaledFrameAtTime(100, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, size, size)
                        if (thumb == null) throw IllegalStateException()
                    } catch (e: Exception) {
                        thumb = retriever.frameAtTime
                    }
                } else thumb = retriever.frameAtTime
            } finally {
                // Released in finally so the retriever is freed even when setDataSource or a frame
                // call throws.
                retriever.release()
            }
            if (thumb == null) throw AlertActivity.AttachmentException()
        }
        return thumb
    }

    /**
     * Integer division truncates: 3,145,728 bytes with MB gives 3, and with kB gives 3072.
     */
    fun getSize(sizeFactor: Int): Long {
        return sizeInBytes / sizeFactor
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(uri.toString())
        dest.writeInt(type)
        dest.writeLong(sizeInBytes)
    }

    companion object {
        const val TYPE_VIDEO = 11
        const val TYPE_PHOTO = 22
        const val MB = 1048576
        const val kB = 1024

        /**
         * Any failure, including a null descriptor, yields 0 rather than throwing.
         */
        fun calculateAttachmentSize(cr: ContentResolver, uri: Uri): Long {
            var size: Long = 0
            try {
                val fd = cr.openFileDescriptor(uri, "r")
                size = fd!!.statSize
                fd.close()
            } catch (e: Exception) {
                size = 0
            }
            return size
        }

        fun calculateAttachmentSize(file: File): Long {
            var result: Long = 0
            try {
                result = file.length()
            } catch (e: Exception) {
            }
            return result
        }

        @JvmField
        val CREATOR: Parcelable.Creator<AlertAttachment> = object : Parcelable.Creator<AlertAttachment> {
            override fun createFromParcel(`in`: Parcel): AlertAttachment {
                return AlertAttachment(`in`)
            }

            override fun newArray(size: Int): Array<AlertAttachment?> {
                return arrayOfNulls(size)
            }
        }
    }
}
