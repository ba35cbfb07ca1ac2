/*
 * Helpers for photos: building size-suffixed server image URLs, decoding local images downscaled
 * and turned upright by their EXIF orientation, resolving content and document Uris to file paths,
 * and saving a picture into the device gallery. The URL builders append "/width/height" segments,
 * and the size cap comes from an EGL query cached in the object's single mutable field. Path
 * resolution picks a branch by Uri authority and scheme and queries the MediaStore data column. It
 * falls back to copying the content into a temporary file. Saving writes a JPEG into MediaStore,
 * then adds a thumbnail row and patches the stored size, deleting the image row if writing fails.
 */
package app.util2

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapFactory.Options
import android.graphics.Matrix
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.text.format.DateFormat

import androidx.exifinterface.media.ExifInterface

import app.config.ServerConfig

import com.google.android.gms.common.util.IOUtils

import pl.pelbetro.mobile.R
import pl.pelbetro.mobile.activity.PelbetroActivity

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.lang.ref.WeakReference
import java.util.Date

import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext

import kotlin.math.roundToInt

object PhotoUtils {
    /**
     * Cached result of queryMaxTextureSize, where -1 means not yet queried. Once set it is at
     * least 2048, so the EGL query runs only on the first call.
     */
    private var maxTextureSize = -1

    /** Oblicz najlepsze dopasowanie tak żeby obraz zajmował max 2 x potrzeby */
    fun calculateInSampleSize(options: Options, reqWidth: Int, reqHeight: Int): Int {
        // Raw height and width of image
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1
        // Divides along the shorter side so that side lands near the requested size. For example,
        // a 4000x3000 image with 1000x1000 requested is landscape, so 3000/1000 gives 3. Images
        // within both limits keep 1.
        if (height > reqHeight || width > reqWidth) {
            inSampleSize = if (width > height) {
                (height.toFloat()/reqHeight).roundToInt()
            } else {
                (width.toFloat()/reqWidth).roundToInt()
            }
        }
        return inSampleSize
    }

    /**
     * Streams the content behind the Uri into the file. When the resolver returns no stream,
     * nothing is written. An IOException, including a failed open, deletes the target so no
     * partial copy is left, and it is not rethrown.
     */
    fun copyUriToFile(resolver: ContentResolver, uri: Uri, file: File) {
        try {
            val input = resolver.openInputStream(uri) ?: return
            input.use {
                FileOutputStream(file).use { out -> IOUtils.copyStream(input, out) }
            }
        } catch(ioe: IOException) {
            file.delete()
        }
    }

    fun buildUrl(url: String, fullSize: Boolean): String {
        // Default request of 2048 wide by 4096 high, which buildSizedUrl then clamps to the
        // device's texture limit.
        return PhotoUtils.buildSizedUrl(url, 2048, 4096, fullSize)
    }

    fun buildSizedUrl(photoUrl: String, width: Int, height: Int, fullSize: Boolean): String {
        var tWidth = width
        var tHeight = height
        val url = StringBuilder(photoUrl)
        // An empty URL is returned unchanged, with no size segments.
        if (!photoUrl.isEmpty()) {
            val maxTextureSize = this.queryMaxTextureSize()
            // Requests that are not full size are capped at half the texture limit.
            val maxSize = if (!fullSize) maxTextureSize / 2 else maxTextureSize
            // The width becomes the cap when it is missing, not above the cap, or above the
            // texture limit. So it stays as asked only between the cap and the limit, which can
            // happen only when fullSize is false. Example: with limit 4096 and fullSize false,
            // width 2048 gives 2048.
            if (tWidth <= 0 || maxSize >= tWidth || tWidth > maxTextureSize) {
                tWidth = maxSize
            }
            // A usable height narrower than the width shrinks the width to it. Invalid heights, or
            // heights at least as large as the width, leave it alone. The second segment appended
            // is always 0, never the height.
            if (tHeight < 1 || tWidth <= tHeight || tHeight > maxTextureSize) {

            } else if (tWidth > tHeight) {
                tWidth = tHeight
            }
                url.append("/")
                url.append(tWidth)
                url.append("/")
                url.append(0)
        }
        return url.toString()
    }

    /**
     * Ratios read as height to width: applyAspectRatio and getAspectRatioValue both give height =
     * width × ratio, and AR_FREE has no fixed value.
     */
    enum class AspectRatio {
        AR_1_1,
        AR_1_2,
        AR_2_1,
        AR_2_3,
        AR_4_3,
        AR_10_16,
        AR_FREE
    }

    fun applyAspectRatio(photoUrl: String, size: Int, aspectRatio: AspectRatio): String {
        var height = 0
        var photoUrl = photoUrl
        // URLs ending in .jpg, .jpeg or .jpe (case-sensitive) are returned untouched. Only other
        // URLs get size segments.
        if (!(photoUrl.endsWith(".jpg") || photoUrl.endsWith(".jpeg") || photoUrl.endsWith(".jpe"))) {
            val url = StringBuilder(photoUrl)
            if (!photoUrl.isEmpty()) {
                when (aspectRatio) {
                    AspectRatio.AR_1_1 -> height = size
                    AspectRatio.AR_1_2 -> height = size / 2
                    AspectRatio.AR_2_1 -> height = size * 2
                    // Fractional heights are truncated: size 300 with AR_10_16 gives 187.5, stored
                    // as 187.
                    AspectRatio.AR_2_3 -> height = (2.0f * size.toFloat() / 3.0f).toInt()
                    AspectRatio.AR_4_3 -> height = (4.0f * size.toFloat() / 3.0f).toInt()
                    AspectRatio.AR_10_16 -> height = (10.0f * size.toFloat() / 16.0f).toInt()
                    // AR_FREE leaves height at 0, so the URL ends in /size/0.
                    AspectRatio.AR_FREE -> {
                    }
                }
                // A zero size adds no segments, so the URL comes back unchanged.
                if (size != 0) {
                    url.append("/")
                    url.append(size)
                    url.append("/")
                    url.append(height)
                }
            }
            photoUrl = url.toString()
        }

        return photoUrl
    }

    @Throws(FileNotFoundException::class)
    fun decodeScaledBitmap(cr: ContentResolver, uri: Uri, size: Int): Bitmap? {
        val opts = Options()
        // The first pass reads only the image bounds. It consumes the stream, so the second pass
        // opens the Uri again.
        opts.inJustDecodeBounds = true
        // A null stream is turned into an IOException with an "empty stream" message, and the
        // second open does the same.
        val stream = cr.openInputStream(uri) ?: throw IOException("empty stream")
        BitmapFactory.decodeStream(stream, null, opts)
        stream.close()
        // The same size is passed for both limits, so the shorter side is scaled toward it.
        opts.inSampleSize = calculateInSampleSize(opts, size, size)
        opts.inJustDecodeBounds = false
        val decodeStream = cr.openInputStream(uri) ?: throw IOException("empty stream")
        var scaledBitmap = BitmapFactory.decodeStream(decodeStream, null, opts)
        decodeStream.close()

        // check the rotation of the image and display it properly
        val rotate = readExifRotation(cr, uri)
        // Rotation reads EXIF through a third open of the Uri. A null decode result is returned
        // without rotating.
        if (scaledBitmap != null && rotate != 0) {
            scaledBitmap = rotateBitmap(scaledBitmap, rotate)
        }
        return scaledBitmap
    }

    fun getAspectRatioValue(aspectRatio: AspectRatio?): Float {
        // Null and AR_FREE fall to else and yield -1, meaning no fixed ratio.
        return when (aspectRatio) {
            AspectRatio.AR_1_1 -> 1.0f
            AspectRatio.AR_1_2 -> 0.5f
            AspectRatio.AR_2_1 -> 2.0f
            AspectRatio.AR_2_3 -> 2.0f / 3.0f
            AspectRatio.AR_4_3 -> 4.0f / 3.0f
            AspectRatio.AR_10_16 -> 10.0f / 16.0f
            else -> -1.0f
        }
    }

    fun readExifRotation(resolver: ContentResolver, uri: Uri): Int {
        var rotation = 0
        try {
            // A missing stream or any error while reading EXIF yields 0, so callers simply skip
            // rotation.
            resolver.openInputStream(uri)?.use { inputStream ->
                val exif = ExifInterface(inputStream)
                // Reads the EXIF orientation tag, treating a missing tag as 1. Only values 6, 3
                // and 8 map to 90, 180 and 270 degrees; every other value, mirrored ones included,
                // leaves 0.
                val orientation = exif.getAttributeInt("Orientation", 1)
                when (orientation) {
                    6 -> rotation = 90
                    3 -> rotation = 180
                    8 -> rotation = 270
                }
            }
        } catch (e: Exception) {
        }
        return rotation
    }

    fun getDataColumn(context: Context, uri: Uri, selection: String?, selectionArgs: Array<String>?): String? {
        var cursor: Cursor? = null
        // Asks the provider for the MediaStore DATA column, which holds a filesystem path.
        val column = MediaStore.MediaColumns.DATA
        val projection = arrayOf(column)

        try {
            var cursorValid = false
            try {
                cursor = context.contentResolver.query(uri, projection, selection, selectionArgs, null)
                // Reached only when query did not throw. A null or empty cursor then gives a null
                // path without the fallback.
                cursorValid = true
            } catch (e: Exception) {
                // Eat it
            }

            var path: String? = null
            if (cursorValid) {
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        val index = cursor.getColumnIndexOrThrow(column)
                        path = cursor.getString(index)
                    }
                } catch (e: Exception) {
                    // Odczyt sie nie udal, sprobuj kopii tymczasowej
                    cursorValid = false
                }

            }
            // Falls back to copying the content into a temp file when the query threw, or when
            // reading the column threw, for example because the provider lacks it. A failed copy
            // also leaves null.
            if (!cursorValid) {
                try {
                    path = copyToTempFile(context, uri)
                } catch (e: Exception) {
                    // Eat it
                }

            }
            return path
        } finally {
            // Closes the cursor on every exit, including when reading failed.
            cursor?.close()
        }
    }

    fun getFileName(uri: Uri): String? {
        var result: String? = null
        // Throws NullPointerException for a Uri without a path. Otherwise returns the text after
        // the last '/', so /a/b/photo.jpg gives photo.jpg, and null when the path has no slash.
        val path = uri.path!!
        val sep = path.lastIndexOf('/')
        if (sep != -1) {
            result = path.substring(sep + 1)
        }
        return result
    }

    fun copyToTempFile(context: Context, uri: Uri): String? {
        // Returns null when ServerConfig gives no pictures directory.
        val picturesDir = ServerConfig.getPicturesDir(context) ?: return null
        val fileName = getFileName(uri)
        if (TextFormatter.hasText(fileName)) {
            // The copy is named tmp followed by the Uri's file name, so photo.jpg becomes
            // tmpphoto.jpg inside the pictures directory. FileOutputStream overwrites an existing
            // file of that name.
            val file = File(picturesDir.path + File.separator + "tmp" + fileName)
            val resolver = context.contentResolver
            PhotoUtils.copyUriToFile(resolver, uri, file)
            // copyUriToFile deletes the target on an IOException, so the file's existence is taken
            // as success.
            return if (file.exists()) file.absolutePath else null
        }
        return null
    }

    @SuppressLint("NewApi")
    fun getRealPathFromUri(context: Context, uri: Uri): String? {
        // Document Uris are matched by authority first. A document Uri from any other provider
        // still has the content scheme and falls to the generic content branch below.
        val isDocumentUri = DocumentsContract.isDocumentUri(context, uri)
        var result: String? = null

        // DocumentsProvider
        if (isDocumentUri && isExternalStorageDocument(uri)) {
            // ExternalStorageProvider
            result = getExternalStoragePath(uri)
        } else if (isDocumentUri && isDownloadsDocument(uri)) {
            result = getDownloadsPath(context, uri)
        } else if (isDocumentUri && isMediaDocument(uri)) {
            result = getMediaPath(context, uri)
        } else if ("content".equals(uri.scheme, ignoreCase = true)) {
            // For Google Photos content Uris the last path segment itself is returned, not a path
            // from a query.
            result = if (isGooglePhotosUri(uri)) {
                uri.lastPathSegment
            } else getDataColumn(context, uri, null, null)
        } else if ("file".equals(uri.scheme, ignoreCase = true)) {
            // File Uris already carry the path, and any other scheme yields null.
            result = uri.path
        }
        return result
    }

    @SuppressLint("NewApi")
    fun getDownloadsPath(context: Context, uri: Uri): String? {
        val id = DocumentsContract.getDocumentId(uri)
        val contentUri = Uri.parse("content://downloads/public_downloads")
        // The document id must be numeric, since it is appended as a row id to the public
        // downloads Uri. A non-numeric id throws NumberFormatException.
        val downloadsUri = ContentUris.withAppendedId(contentUri, java.lang.Long.valueOf(id!!))
        return getDataColumn(context, downloadsUri, null, null)
    }

    @SuppressLint("NewApi")
    fun getExternalStoragePath(uri: Uri): String? {
        var result: String? = null
        val id = DocumentsContract.getDocumentId(uri)
        // Document ids take the form volume:relative path, so primary:DCIM/a.jpg becomes the
        // external storage directory plus /DCIM/a.jpg. Only the primary volume is resolved; other
        // volumes give null.
        val split = id.split(":").toTypedArray()
        if ("primary".equals(split[0], ignoreCase = true)) {
            result = Environment.getExternalStorageDirectory().toString() + "/" + split[1]
        }
        return result
    }

    @SuppressLint("NewApi")
    fun getMediaPath(context: Context, uri: Uri): String? {
        var result: String? = null
        val docId = DocumentsContract.getDocumentId(uri)
        // Ids take the form type:row id, so image:42 queries the external images table for _id 42.
        val split = docId.split(":").toTypedArray()
        val type = split[0]
        var contentUri: Uri? = null

        // Types other than image, video and audio return null before any query.
        contentUri = when (type) {
            "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            else -> return null
        }

        val selection = "_id=?"
        val selectionArgs = arrayOf(split[1])
        result = getDataColumn(context, contentUri!!, selection, selectionArgs)
        return result
    }

    /**
     * Zapisanie obrazu do galerii
     * Jako success result dostajemy uri zapisanego plika
     */
    @Throws(IOException::class)
    fun saveImageToGallery(activity: PelbetroActivity, imageUri: Uri): String? {
        var fileUri: Uri? = null
        val resolver = activity.contentResolver
        // Decodes the whole image at full size. A failure here throws before any gallery row
        // exists.
        var bitmap = MediaStore.Images.Media.getBitmap(resolver, imageUri)

        var title = imageUri.lastPathSegment
        // Throws NullPointerException if the Uri has no last segment. replace drops every
        // occurrence of the extension text, not just the ending.
        if (title!!.endsWith(".jpg")) {
            title = title.replace(".jpg", "")
        } else if (title.endsWith(".jpeg")) {
            title = title.replace(".jpeg", "")
        }
        val sds = DateFormat.format("dd-MM-yyyy HH:mm:ss", Date()).toString()
        // The display name comes from a string resource with the current date and time filled into
        // its format.
        val attName = String.format(activity.getString(R.string.alert_save_attachment_title), sds)
        // Create a content values object that we'll set some properties using
        val cv = ContentValues()
        cv.put(MediaStore.Images.Media.TITLE, title)
        cv.put(MediaStore.Images.Media.DISPLAY_NAME, attName)
        cv.put(MediaStore.Images.Media.DESCRIPTION, activity.getString(R.string.alert_save_attachment_desc))
        cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        cv.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
        cv.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())

        // Rotate the bitmap according to its EXIF orientation
        val rotate = readExifRotation(resolver, imageUri)
        // The pixels themselves are rotated upright, so ORIENTATION is stored as 0 and viewers do
        // not turn the image a second time.
        if (rotate != 0) {
            bitmap = rotateBitmap(bitmap, rotate)
        }
        cv.put(MediaStore.Images.Media.ORIENTATION, 0)
        // DATE_MODIFIED and DATE_ADDED are in seconds, while DATE_TAKEN above is given in
        // milliseconds.
        cv.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000)
        // The scanner broadcast below is sent only when this reference still yields an activity
        // that is not finishing.
        val weakRef = WeakReference<PelbetroActivity>(activity)
        try {
            // Ustaw uri do zapisu
            fileUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)
        } catch (e: Exception) {
        }

        // These stay -1 and 0 unless the write and the id parse succeed, and the size update below
        // needs both.
        var imageId: Long = -1
        var imageSize = 0
        if (fileUri != null) {
            var ok = false
            try {
                var ostream: OutputStream? = null
                var baos: ByteArrayOutputStream? = null
                try {
                    // Otworz stream wyjscia
                    ostream = resolver.openOutputStream(fileUri)
                    // Zapisz do buffera
                    baos = ByteArrayOutputStream()
                    // Compressing into an in-memory buffer first gives the byte count later stored
                    // as the image size.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos)
                    val buffer = baos.toByteArray()

                    // Zapisz do pliku
                    ostream!!.write(buffer)
                    imageSize = buffer.size
                } finally {
                    // bye bye
                    ostream?.close()
                    baos?.close()
                }

                val queryUri = fileUri
                // The row id is parsed from the last segment of the Uri returned by insert.
                imageId = ContentUris.parseId(queryUri)

                // Zapisz thumbnail
                val source: Bitmap? = MediaStore.Images.Thumbnails.getThumbnail(resolver, imageId, MediaStore.Images.Thumbnails.MINI_KIND, null)
                // Passing the thumbnail's own dimensions makes saveThumbnail store it at scale 1.
                if (source != null) {
                    val iWidth = source.width.toFloat()
                    val iHeight = source.height.toFloat()
                    saveThumbnail(resolver, source, imageId, iWidth, iHeight)
                }
                val activityRef = weakRef.get()
                if (activityRef != null && !activityRef.isFinishing) {
                    // Inform
                    val media = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                    media.data = queryUri
                    activityRef.sendBroadcast(media)
                }
                // Reached only when every step above succeeded. Any exception, including a null
                // output stream, skips it.
                ok = true
            } catch (e: Exception) {
            }
            // On failure the inserted image row is deleted and null is returned.
            if (!ok) {
                // Usun plik, ktory utworzylismy, gdyz sie nie udalo
                resolver.delete(fileUri, null, null)
                fileUri = null
            }
        }

        // Uaktualnij rozmiar pliku
        if (fileUri != null && imageId >= 0 && imageSize > 0) {
            // Patches the SIZE column with the JPEG byte count, which was not known when the row
            // was inserted.
            updateImageSize(resolver, imageId, imageSize)
        }

        // The bitmap is recycled on both the success and failure paths, so it cannot be used after
        // this call.
        if (!bitmap.isRecycled) {
            bitmap.recycle()
        }
        // Returns the new gallery Uri as a string, or null when the insert or the write failed.
        return fileUri?.toString()
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is Google Photos.
     */
    fun isGooglePhotosUri(uri: Uri): Boolean {
        return "com.google.android.apps.photos.content" == uri.authority
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is DownloadStorageProvider.
     */
    fun isDownloadsDocument(uri: Uri): Boolean {
        return "com.android.providers.downloads.documents" == uri.authority
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is ExternalStorageProvider.
     */
    fun isExternalStorageDocument(uri: Uri): Boolean {
        return "com.android.externalstorage.documents" == uri.authority
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is MediaProvider.
     */
    fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.authority
    }

    // Rotate the bitmap by the given angle
    fun rotateBitmap(bitmap: Bitmap, rotate: Int): Bitmap {
        // createBitmap with the rotation matrix makes a new, filtered bitmap sized to the turned
        // bounds, so 90 degrees turns 400x300 into 300x400. The input bitmap is not recycled.
        val matrix = Matrix()
        matrix.postRotate(rotate.toFloat())
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    fun queryMaxTextureSize(): Int {
        // Returns the cached value after the first call.
        if (maxTextureSize > 0) {
            return maxTextureSize
        }
        var result = 0
        val egl = EGLContext.getEGL() as EGL10
        val display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY)
        egl.eglInitialize(display, intArrayOf(0, 0))
        val numConfigs = IntArray(1)
        // The first call only fetches the number of configs so the array can be sized. The second
        // call fills it.
        egl.eglGetConfigs(display, null, 0, numConfigs)
        val configs = Array<EGLConfig?>(numConfigs[0], { null })
        egl.eglGetConfigs(display, configs, numConfigs[0], numConfigs)
        val value = IntArray(1)
        for (i in 0 until numConfigs[0]) {
            // Keeps the largest maximum pbuffer width over all configs as the size limit.
            egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_MAX_PBUFFER_WIDTH, value)
            if (result < value[0]) {
                result = value[0]
            }
        }
        egl.eglTerminate(display)

        // Ok jak zapytanie nie powiodlo sie ustawiamy wersje ida na dobre rozwiazanie
        maxTextureSize = Math.max(result, 2048)
        return maxTextureSize
    }

    /**
     * Kopiuje bitmapke jako miniaturke
     */
    fun saveThumbnail(cr: ContentResolver, source: Bitmap, id: Long, iWidth: Float, iHeight: Float, kind: Int = MediaStore.Images.Thumbnails.MINI_KIND) {
        var thumb: Bitmap
        val matrix = Matrix()
        // The scale factors map the source to the requested size. A 512x384 source with iWidth 256
        // and iHeight 192 gives 0.5 on both axes and a 256x192 thumbnail.
        var scaleX = iWidth / source.width
        var scaleY = iHeight / source.height
        matrix.setScale(scaleX, scaleY)
        // Potem wykonywanie operacji konwersji jako wektor macierzowy

        thumb = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        val values = ContentValues(4)
        values.put(MediaStore.Images.Thumbnails.KIND, kind)
        // The image id is narrowed to Int for this column.
        values.put(MediaStore.Images.Thumbnails.IMAGE_ID, id.toInt())
        // The stored dimensions are those of the scaled bitmap, not of the source.
        values.put(MediaStore.Images.Thumbnails.HEIGHT, thumb.height)
        values.put(MediaStore.Images.Thumbnails.WIDTH, thumb.width)
        val url = cr.insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, values)
        try {
            // A null row Uri or output stream throws inside the try and is swallowed, like any
            // write error.
            val thumbOut = cr.openOutputStream(url!!)
            thumbOut!!.use { thumb.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        } catch (ex: Exception) {
            // eat eat
        } finally {
            // The scaled copy is recycled whether or not writing worked, and the source is left to
            // the caller.
            thumb.recycle()
        }
    }

    fun updateImageSize(cr: ContentResolver, id: Long, size: Int): Boolean {
        val values = ContentValues()
        values.put(MediaStore.Images.Media.SIZE, size)
        // Matches the image row by _id and returns true only when at least one row was updated.
        val args = arrayOf<String>("" + id)
        return cr.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values, "_id=?", args) > 0
    }
}
