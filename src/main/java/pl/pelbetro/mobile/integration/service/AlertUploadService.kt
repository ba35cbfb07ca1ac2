/*
 * Uploads a user's report with its photos and videos to the server from a background worker,
 * showing progress in one notification and in local broadcasts. Each intent is handled in one pass
 * on the worker thread: attachments are split into photos and videos, and videos go to an
 * asynchronous transformer that the thread waits on. Then a multipart init request sends metadata
 * and text and yields a report id, each photo and video is uploaded, and a finish request lists
 * the upload responses. The steps share many mutable fields: lists indexed by video position, byte
 * counters, a shared byte buffer and the current connection. So the order of calls in
 * handleIntentData must be kept.
 */
package pl.pelbetro.mobile.integration.service

import android.annotation.SuppressLint
import android.app.IntentService
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.PendingIntent.FLAG_IMMUTABLE
import android.app.PendingIntent.FLAG_UPDATE_CURRENT
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.graphics.Bitmap
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.TrafficStats
import android.net.Uri
import android.os.Build
import android.util.Log
import android.util.SparseArray
import android.webkit.CookieManager

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson

import io.tus.java.client.TusClient
import io.tus.java.client.TusExecutor
import io.tus.java.client.TusURLMemoryStore
import io.tus.java.client.TusUpload

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.Calendar

import javax.net.ssl.HttpsURLConnection

import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

import pl.pelbetro.mobile.R
import pl.pelbetro.mobile.PelbetroApplication
import pl.pelbetro.mobile.activity.AlertActivity
import pl.pelbetro.mobile.activity.webview.ServiceWebActivity
import pl.pelbetro.mobile.activity.webview.TrafficWebActivity
import app.config.ServerConfig
import app.config.UrlRouter
import pl.pelbetro.mobile.integration.media.videocompression.AudioTrackFormat
import pl.pelbetro.mobile.integration.media.videocompression.SourceMedia
import pl.pelbetro.mobile.integration.media.videocompression.TargetMedia
import pl.pelbetro.mobile.integration.media.videocompression.TargetTrack
import pl.pelbetro.mobile.integration.media.videocompression.VideoTrackFormat
import app.analytics.tracking.EventTracker
import app.analytics.tracking.StatsDatabase
import pl.pelbetro.mobile.model.AlertAttachment
import pl.pelbetro.mobile.model.pojo.ServerResponsePOJO
import pl.pelbetro.mobile.model.pojo.UploadInitServerResponse
import pl.pelbetro.mobile.model.upload.UploadConfigModel
import pl.pelbetro.mobile.model.upload.UploadDataModel
import app.util2.AppInfo
import app.util2.ConnectivityHelper
import app.util2.PhotoUtils
import app.util2.TextFormatter
import pl.pelbetro.mobile.utils.createChannel
import pl.pelbetro.mobile.utils.getNotificationsHelper

/**
 * Service that uploads report data to the server.
 * Broadcasts errors and success messages to the UI.
 */
class AlertUploadService : IntentService(AlertUploadService::class.simpleName) {

    /**
     * Created in onCreate and replaced for each video in prepareVideo; handleUploadResult calls
     * release() on it before reporting the outcome.
     */
    private lateinit var mediaTransformer: com.linkedin.android.litr.MediaTransformer
    private lateinit var statsDatabaseHelper: StatsDatabase
    private lateinit var crashlytics: FirebaseCrashlytics
    /**
     * Used only for photos and reconfigured with setUploadCreationURL and enableResuming before every photo; each video gets its
     * own TusClient in uploadVideo.
     */
    private val httpClient = TusClient()
    private var session: AppInfo? = null
    private val gson = Gson()
    /**
     * Set as the last step of onCreate; the total work duration logged in uploadFinishData is
     * measured from this value.
     */
    private var workStartTime = 0L
    /**
     * Characters written by writeFormField. sendTextData and sendFinishData reset it, so each log
     * line covers only that request's own fields. Added to processedBytes for the average speed
     * logs.
     */
    private var sentBytes = 0L
    /**
     * Non-fatal exceptions from photo reading and video compression, collected here and recorded
     * to Crashlytics in one batch at the end of sendMediaFiles.
     */
    private val errors = ArrayList<Exception>()
    /**
     * connection and dataOutputStream are assigned only in openPostConnection, which must therefore
     * run before writeFormField, handleServerResponse or closeConnection.
     */
    private lateinit var connection: HttpsURLConnection
    private lateinit var dataOutputStream: DataOutputStream
    /**
     * Shared buffer: writeFormField overwrites it with each field's UTF-8 bytes, and compressPhoto
     * fills it with the encoded photo just before uploadPhoto writes it to a file. No field may be
     * written between those two calls.
     */
    private lateinit var dataBuffer: ByteArray
    private lateinit var videoInputStream: InputStream
    /**
     * Taken from the init response. handleIntentData skips the init request when it is already
     * set, and handleUploadResult treats null as a failed upload.
     */
    private var reportId: String? = null
    private lateinit var notificationManager: NotificationManager
    private lateinit var notifyBuilder: NotificationCompat.Builder
    private var pendingVideoId: Int? = null
    /**
     * Set from startVideoCompressions and cleared only by checkAllDone; the worker thread waits in
     * handleIntentData until it turns false.
     */
    private var isCompressing = false
    /**
     * Highest percent shown so far. updateNotificationProgress ignores values not above it and
     * resets it to 0 after reaching 100, so the next phase can start again from low values.
     */
    private var lastProgress: Int = 0
    /**
     * Finished compressions, counted as whole 100% steps in the compression progress formula.
     */
    private var compressedVideoCount = 0

    /**
     * Cookie header value built from the PHPSESSID and nic values in the WebView cookie store for
     * the server host. It is an empty string when no cookie is stored.
     */
    private val cookies: String
        get() {
            val cookie: String? = CookieManager.getInstance().getCookie("https://" + ServerConfig.getHost() + "void")
            return if (cookie != null) {
                val textFormatter = TextFormatter
                val phpSessionId = textFormatter.extractPhpSessionId(cookie)
                val nicCookie = textFormatter.extractNicCookie(cookie)
                "PHPSESSID=$phpSessionId; nic=$nicCookie;"
            } else ""
        }

    /**
     * Built from the intent at the start of handleIntentData; every later step reads the report
     * fields from it.
     */
    private lateinit var uploadData: UploadDataModel

    /**
     * Created in onCreate; supplies the init, finish and upload URLs, chunk size and image limits.
     */
    private lateinit var uploadConfig: UploadConfigModel
    private lateinit var initialServerResponse: UploadInitServerResponse
    private var finishServerResponse: ServerResponsePOJO? = null
    /**
     * Set in sendTextData just before the message field. That field closes the multipart body only
     * when this count is 0.
     */
    private var attachmentCount = 0
    /**
     * Sum of all attachment sizes and the denominator of photo progress. processedBytes grows by
     * each attachment's original size, whether it was sent, skipped or failed.
     */
    private var totalSizeBytes: Long = 0
    private var processedBytes: Long = 0

    /**
     * Compression percent per video index, 0 to 100. A video counts as done once its entry is 100,
     * whether it completed, failed or was cancelled.
     */
    private var videoCompressionProgress = SparseArray<Int>()
    private val photoAttachments: ArrayList<AlertAttachment> = ArrayList()
    private val videoAttachments: ArrayList<AlertAttachment> = ArrayList()
    /**
     * Parallel to videoAttachments by index, like the next three lists. The entry starts as the
     * original file and is replaced by the compressed output when compression completes with
     * results.
     */
    private val videoFiles: ArrayList<File> = ArrayList()
    private val videoCompressionTargetFiles: ArrayList<File> = ArrayList()
    private val videoSizesBeforeCompression: ArrayList<Long> = ArrayList()
    private val videoStartTimes: ArrayList<Long> = ArrayList()
    /**
     * One entry per finished photo or video upload, in upload order (all photos, then videos).
     * Sent as attachments[i] in the finish request.
     */
    internal val uploadedResponses = ArrayList<String>()

    /**
     * Order matters: statsDatabaseHelper must be set before logStats, and notifyBuilder before any
     * notification or progress call.
     */
    public override fun onCreate() {
        super.onCreate()
        crashlytics = FirebaseCrashlytics.getInstance()
        // The crash user id is set only when AppInfo returns a session that has a unique id.
        session = AppInfo.getOrCreate(this)?.also { session ->
            session.uniqueId?.let { crashlytics.setUserId(it) }
        }
        statsDatabaseHelper = (application as PelbetroApplication).getTracker()
        mediaTransformer = com.linkedin.android.litr.MediaTransformer(applicationContext)
        uploadConfig = UploadConfigModel(applicationContext)
        createNotificationBuilder()
        logStats("Starting AlertUploadService", true)
        logStats(
            (
                "App: ${AppInfo.versionOrDefault} (${AppInfo.revisionOrDefault}), Android: ${Build.VERSION.RELEASE}, " +
                    "Device: ${Build.MANUFACTURER} ${Build.MODEL}\n"
                ),
            true
        )
        workStartTime = System.currentTimeMillis()
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time; a null intent is ignored. The
     * whole upload happens inside handleIntentData before it returns.
     */
    override fun onHandleIntent(intent: Intent?) {
        intent ?: return
        crashlytics.log("Starting upload")
        if (ConnectivityHelper.isOnline(this)) {
            showStartNotification()
            handleIntentData(intent)
        } else {
            // When offline, only an error broadcast is sent (showUserMessage is false, so no
            // notification) and the service stops.
            logStats("Network disconnected. Finishing...", false)
            finishWithError(resources.getString(R.string.alert_network_error), false)
            stopSelf()
        }
    }

    /**
     * All heavy work is done in this method.
     * Strict order is kept. Videos are compressed first, then the text data is sent,
     * then photos and videos are uploaded and the report is finished.
     */
    private fun handleIntentData(intent: Intent) {
        uploadData = UploadDataModel(intent)
        if (uploadData.attachments.isNotEmpty()) {
            // Attachments whose type is neither TYPE_PHOTO nor TYPE_VIDEO still add to
            // totalSizeBytes but are never compressed or uploaded.
            for (attachment in uploadData.attachments) {
                totalSizeBytes += attachment.sizeInBytes
                when (attachment.type) {
                    TYPE_PHOTO -> photoAttachments.add(attachment)
                    TYPE_VIDEO -> videoAttachments.add(attachment)
                }
            }
        }
        // Location is logged as present only when both coordinates are non-zero, the same rule
        // that sendTextData uses for the loc fields.
        logStats(
            "Data received. " +
                "Subject: ${uploadData.subject.emptyIfBlank()}, Message: ${uploadData.message.emptyIfBlank()}, " +
                "Author: ${uploadData.author.emptyIfBlank()}, Email: ${uploadData.email.emptyIfBlank()}, " +
                "Phone: ${uploadData.phone.emptyIfBlank()}, News ID: ${uploadData.newsId}, " +
                "GDPR (RODO): ${uploadData.gdprAgreement}, Type bitwise: ${uploadData.reportType}, " +
                "Tags selected: ${uploadData.reportTags}, " +
                "Location: ${if (uploadData.latitude != 0.0 && uploadData.longitude != 0.0) "present" else "missing"}, " +
                "Attached photos: ${photoAttachments.size}, Attached videos: ${videoAttachments.size}, " +
                "Attachments weight: ${formatSize(totalSizeBytes)}"
        )

        // The transformer reports through VideoCompressionListener on other threads. This loop
        // keeps the worker thread here until checkAllDone clears isCompressing. An interrupt
        // instead reports the result and stops. With no videos the flag is false and the loop
        // exits at once.
        isCompressing = startVideoCompressions()
        while (true) {
            if (Thread.interrupted()) {
                handleUploadResult()
                logStats("Service interrupted during compression.")
                stopSelf()
                return
            }
            if (!isCompressing) {
                break
            }
        }

        // The init request runs only while no report id is known; it is what sets reportId. When
        // it fails, its error is already reported and nothing more is sent.
        if (reportId == null && !uploadInitData()) {
            return
        }
        sendMediaFiles()
        uploadFinishData()
    }

    /**
     * Kicks off video compressions asynchronously.
     */
    private fun startVideoCompressions(): Boolean {
        // Fresh map so checkAllDone only counts this intent's videos. Returns true only when there
        // is at least one video whose callbacks can later clear isCompressing. A video whose
        // compression does not start is marked done at 100 and is uploaded as it is.
        videoCompressionProgress = SparseArray()
        if (videoAttachments.isEmpty()) return false
        var started = false
        for (i in 0 until videoAttachments.size) {
            if (prepareVideo(videoAttachments[i], i)) started = true else videoCompressionProgress.put(i, 100)
        }
        return started
    }

    /**
     * Simple wrapper for sending and handling init data.
     */
    private fun uploadInitData(): Boolean {
        // Sends metadata and text in one multipart POST and parses the reply into
        // initialServerResponse and reportId. Any exception ends in handleUploadResult and
        // stopSelf, and returns false. That includes HTTP error codes, for which
        // HttpURLConnection's getInputStream throws.
        return try {
            openPostConnection(uploadConfig.initUrl!!)
            sendData()
            handleServerResponse(false)
            closeConnection()
            true
        } catch (ex: Exception) {
            logStats("Exception occurred during connection:\n$ex")
            crashlytics.recordException(ex)
            handleUploadResult()
            stopSelf()
            false
        }
    }

    /**
     * Simple wrapper for sending and handling finish data.
     */
    private fun uploadFinishData() {
        // showFinishingNotification runs after the body is written but before the response is
        // read. The finally block runs after success as well, so handleUploadResult reports the
        // outcome from finishServerResponse once and the service stops.
        try {
            openPostConnection(uploadConfig.finishUrl!!)
            sendFinishData()
            showFinishingNotification()
            handleServerResponse(true)
            closeConnection()
        } catch (ex: Exception) {
            logStats("Exception occurred during connection:\n$ex")
            crashlytics.recordException(ex)
            stopSelf()
        } finally {
            handleUploadResult()
            logStats("Finishing AlertUploadService. Work duration: ${System.currentTimeMillis() - workStartTime}ms.")
            stopSelf()
        }
    }

    private fun sendData() {
        val startTime = System.currentTimeMillis()
        sendMetadata()
        sendTextData()
        // Duration is at least 1 ms to avoid division by zero. Speed is in bytes per second: 5,000
        // bytes in 1,000 ms gives 5,000, logged as "4.9 kB/s".
        val duration = max(1L, System.currentTimeMillis() - startTime)
        val speed = (sentBytes + processedBytes).toFloat() / duration * 1_000
        logStats("Sending data duration: " + duration + "ms.\nAverage speed: " + "${formatSize(speed.toLong())}/s")
    }

    private fun sendMetadata() {
        val startTime = System.currentTimeMillis()
        logStats("Sending metadata.")
        // These fields open the init body, before the text fields. Blank values such as an empty
        // network type name are skipped by writeFormField.
        writeFormField("log_photo_count", photoAttachments.size.toString())
        writeFormField("log_video_count", videoAttachments.size.toString())
        writeFormField("log_device", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
        writeFormField("log_os_version", Build.VERSION.RELEASE)
        writeFormField("log_connection_type", ConnectivityHelper.getNetworkTypeName(this))
        writeFormField("app_id", (application as PelbetroApplication).notificationChannelManager.pushManager.getStoredAppId())
        logStats("Metadata sent. Duration: " + (System.currentTimeMillis() - startTime) + "ms")
    }

    private fun sendTextData() {
        val startTime = System.currentTimeMillis()
        logStats("Sending text data.")
        // Reset here so the logged character count covers the text fields only, not the metadata
        // just written.
        sentBytes = 0

        writeFormField("author", uploadData.author)
        writeFormField("email", uploadData.email)
        writeFormField("phone", uploadData.phone)
        writeFormField("subject", uploadData.subject)
        // The agreement flags are sent only when they are exactly 0 or 1; any other value leaves
        // the field out.
        if (uploadData.gdprAgreement == 1 || uploadData.gdprAgreement == 0) {
            writeFormField("rodo", uploadData.gdprAgreement.toString())
        }
        if (uploadData.contactPublication == 1 || uploadData.contactPublication == 0) {
            writeFormField("contact_publicate", uploadData.contactPublication.toString())
        }
        if (uploadData.newsId > 0) {
            writeFormField("id_news", uploadData.newsId.toString())
        }
        if (uploadData.latitude != 0.0 && uploadData.longitude != 0.0) {
            writeFormField("loc_lat", uploadData.latitude.toString())
            writeFormField("loc_lng", uploadData.longitude.toString())
            writeFormField("loc_acc", uploadData.accuracy.toInt().toString())
        }
        // A report type of -1 or lower means none was chosen, and the field is omitted.
        if (uploadData.reportType > -1) {
            writeFormField("report_type", uploadData.reportType.toString())
        }
        if (uploadData.reportTags.size > 0) {
            // The same "keywords" field name is repeated once per tag.
            for (tag in uploadData.reportTags) {
                writeFormField("keywords", tag)
            }
        }
        writeFormField("terms", "1")
        attachmentCount = photoAttachments.size + videoAttachments.size
        // Message must stay last. When no attachments follow, its delimiter gets the closing "--"
        // suffix that ends the multipart body.
        writeFormField("message", uploadData.message, attachmentCount == 0)
        logStats("Text data sent. [$sentBytes chars]\nDuration: " + (System.currentTimeMillis() - startTime) + "ms")
    }

    private fun sendMediaFiles() {
        val startTime = System.currentTimeMillis()
        logStats("Sending media files (img/vid).")
        // Photos are handled one after another: compressPhoto encodes each and calls uploadPhoto
        // itself. Videos then follow in videoFiles order, which may include compressed
        // replacements.
        photoAttachments.forEachIndexed { index, photo ->
            compressPhoto(photo, index)
        }
        videoFiles.forEachIndexed { index, video ->
            uploadVideo(video, index)
        }
        logStats("Media files sent. Duration: " + (System.currentTimeMillis() - startTime) + "ms", true)
        // Collected non-fatals are recorded once, after all media have been attempted.
        reportExceptions(errors)
    }

    private fun sendFinishData() {
        val startTime = System.currentTimeMillis()
        sentBytes = 0
        // A missing report id or the value "0" leaves id_report out of the finish request.
        reportId?.takeIf { it != "0" }?.let {
            writeFormField("id_report", it)
        }
        // Each upload response text is sent under its position, so attachments[0] is the first
        // photo when photos exist.
        uploadedResponses.forEachIndexed { index, id ->
            writeFormField("attachments[$index]", id)
        }
        writeFormField("app_id", (application as PelbetroApplication).notificationChannelManager.pushManager.getStoredAppId())
        val duration = max(1L, System.currentTimeMillis() - startTime)
        val speed = (sentBytes + processedBytes).toFloat() / duration * 1_000
        logStats("Sending finish data duration: " + duration + "ms.\nAverage speed: " + "${formatSize(speed.toLong())}/s")
    }

    /**
     * Writes the bytes left in dataBuffer to a cache file named after the current milliseconds and
     * uploads that file through httpClient. Write failures are ignored and upload exceptions are
     * only logged, so the flow always moves on. processedBytes grows by the photo's original size,
     * not the encoded size.
     */
    private fun uploadPhoto(photo: AlertAttachment, index: Int) {
        val displayIndex = index + 1
        val photoStr = "$displayIndex/${photoAttachments.size}"
        val startTime = System.currentTimeMillis()
        logStats("Photo $photoStr sending...")
        val calendar = Calendar.getInstance()
        val fileName = "${calendar.timeInMillis}.jpeg"
        val file = File(cacheDir, fileName)
        try {
            val fos = FileOutputStream(file)
            fos.write(dataBuffer)
            fos.close()
        } catch (ignored: Exception) {
        }
        val url = URL(uploadConfig.url)
        httpClient.setUploadCreationURL(url)
        httpClient.enableResuming(TusURLMemoryStore())
        val blob = TusUpload(file)
        logStats("Photo $photoStr starting upload.", true)

        // The overridden makeAttempt() turns getOffset() over getSize() into a percent, so 250,000 of 1,000,000 gives 25.
        // It returns once uploadChunk() is -1 or lower, after calling finish() and adding getUploadURL()'s text to
        // uploadedResponses.
        val photoManager = object : TusExecutor() {
            @Throws(Exception::class)
            override fun makeAttempt() {
                val uploader = httpClient.resumeOrCreateUpload(blob)
                uploader.setChunkSize(uploadConfig.chunkSize)

                while (true) {
                    val totalLength = blob.getSize()
                    val uploadProgress = uploader.getOffset()
                    val progressPercent = uploadProgress * 100f / totalLength
                    updateNotificationProgress(progressPercent.toInt(), false)
                    if (uploader.uploadChunk() <= -1) {
                        uploader.finish()
                        uploadedResponses.add(uploader.getUploadURL().toString())
                        return
                    }
                }
            }
        }

        // The array is passed to setDelays before makeAttempts() is called; any exception from it is logged and
        // swallowed.
        photoManager.setDelays(intArrayOf(1000, 3000, 5000))
        try {
            photoManager.makeAttempts()
        } catch (e: Exception) {
            Log.d("AlertUploadService", "Exception: " + e.localizedMessage)
        }
        logStats("Photo $photoStr has been sent. Duration: " + (System.currentTimeMillis() - startTime) + "ms.", true)
        processedBytes += photo.sizeInBytes
    }

    /**
     * Decodes and rescales the photo, encodes it into dataBuffer and then calls uploadPhoto. When
     * the file is missing the photo is skipped, but its size is still added to processedBytes so
     * progress keeps moving.
     */
    private fun compressPhoto(photo: AlertAttachment, index: Int) {
        val displayIndex = index + 1
        val photoStr = "$displayIndex/${photoAttachments.size}"
        logStats("Compressing and sending photo $photoStr started.")

        val uri = photo.uri!!
        var bitmap: Bitmap? = null
        try {
            bitmap = PhotoUtils.decodeScaledBitmap(contentResolver, uri, 2048)
            bitmap?.apply {
                // Height is fixed to imgMaxHeight and width keeps the aspect ratio: a 2048x1536
                // bitmap with imgMaxHeight 1080 becomes 1080 * 2048 / 1536 = 1440 wide.
                val targetWidth = uploadConfig.imgMaxHeight * width / height
                bitmap = Bitmap.createScaledBitmap(this, targetWidth, uploadConfig.imgMaxHeight, true)
            }
        } catch (e: FileNotFoundException) {
            logStats("Photo $photoStr not found on device.", false)
            logStats("Non-fatal [img compressing]: $e", false)
            errors.add(e)
            processedBytes += photo.sizeInBytes
            return
        }

        // Percent of all attachment bytes handled before this photo: 3,000,000 of 12,000,000 gives
        // 25.
        val progressPercent = (processedBytes * 100f / totalSizeBytes).toInt()
        updateNotificationProgress(progressPercent, true)
        val photoSize = photo.sizeInBytes

        val startTime = System.currentTimeMillis()
        logStats("Photo $photoStr [${bitmap?.width}x${bitmap?.height}].Compressing quality: JPEG ${uploadConfig.imgQuality}%")

        val data = ByteArrayOutputStream()

        // At quality 100 or more, the original file bytes are copied unchanged and the scaled
        // bitmap is used only for the size log.
        if (uploadConfig.imgQuality >= 100) {
            try {
                val inputStream = contentResolver.openInputStream(uri)!!
                val buffer = ByteArray(1024)
                var bytesRead: Int
                while (true) {
                    bytesRead = inputStream.read(buffer)
                    if (bytesRead == -1) break
                    data.write(buffer, 0, bytesRead)
                }
                inputStream.close()
            } catch (e: Exception) {
                logStats("Photo $photoStr not found on device.", false)
                logStats("Non-fatal [img compressing]: $e", false)
                errors.add(e)
                processedBytes += photo.sizeInBytes
                return
            }
        } else {
            bitmap?.compress(Bitmap.CompressFormat.JPEG, uploadConfig.imgQuality, data)
        }

        bitmap?.recycle()
        dataBuffer = data.toByteArray()

        // The ratio uses integer math: 300,000 bytes after compressing a 1,200,000-byte photo logs
        // 25%.
        logStats(
            "Photo $photoStr compressing finished. Size before: ${formatSize(photoSize)}. Size after: ${formatSize(
                dataBuffer.size.toLong()
            )} (${(dataBuffer.size * 100 / photoSize)}%).Duration: ${System.currentTimeMillis() - startTime}ms."
        )
        uploadPhoto(photo, index)
    }

    /**
     * Logs the video's width, height and duration, reports sizes to the application's
     * EventTracker, and uploads the file with its own TusClient through UploadTask. Upload
     * exceptions are logged only, and processedBytes then grows by the attachment's declared size.
     */
    private fun uploadVideo(video: File, index: Int) {
        val videoFileUri = Uri.fromFile(video)
        try {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(this, videoFileUri)
                val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                val durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                // Duration metadata is in milliseconds and is logged in whole seconds: "65432" becomes
                // 65. A missing value becomes 0.
                val duration = (durationStr?.toInt() ?: 0) / 1000
                logStats("Video meta params. Width: $width. Height: $height. Duration: ${duration}s.")
            } finally {
                retriever.release()
            }
        } catch (e: Exception) {
        }
        videoInputStream = contentResolver.openInputStream(videoFileUri)!!
        val videoSiteSizeBeforeCompression = videoSizesBeforeCompression[index]
        val eventTracker = application as EventTracker
        // Compares the size measured in prepareVideo with the attachment's declared size. Either
        // branch passes values from the stream's available() to trackVideoCompression.
        val hasCompressionChangedSize = videoSiteSizeBeforeCompression != videoAttachments[index].sizeInBytes
        if (hasCompressionChangedSize) {
            videoInputStream.available().let {
                eventTracker.trackVideoCompression(videoSiteSizeBeforeCompression, it.toLong())
            }
        } else {
            videoInputStream.available().let {
                eventTracker.trackVideoCompression(it.toLong(), videoInputStream.available().toLong())
            }
        }
        val videoSender = TusClient()
        val url = URL(uploadConfig.url!!)
        videoSender.setUploadCreationURL(url)
        videoSender.enableResuming(TusURLMemoryStore())
        val videoBlob = TusUpload(video)

        logStats("Video $index starting upload.", true)
        val startTime = System.currentTimeMillis()

        val uploader = UploadTask(videoSender, videoBlob)
        // Same call pattern as photos, with a different array passed to setDelays; exceptions from makeAttempts() are
        // logged and the loop moves on.
        uploader.setDelays(intArrayOf(5_000, 5_000, 5_000))

        try {
            uploader.makeAttempts()
        } catch (ex: Exception) {
            Log.d("AlertUploadService", "Exception: " + ex.localizedMessage)
        }
        logStats("Video ${index + 1} sent. Duration: " + (System.currentTimeMillis() - startTime) + "ms.", true)
        processedBytes += videoAttachments[index].sizeInBytes
    }

    private fun handleUploadResult() {
        // Success needs a finish response, a known reportId and isSuccess. Only then is the done
        // notification shown and every file in the pictures directory deleted. A missing response
        // or any other case shows the error notification. This runs once per intent: from the
        // interrupt or init error path, or from uploadFinishData's finally block.
        mediaTransformer.release()
        finishServerResponse?.apply {
            if (reportId != null && isSuccess) {
                crashlytics.log("Successful upload.")
                finishUpload()
                deleteCacheFiles()
            } else {
                crashlytics.log("Wrong server response")
                finishWithError(resources.getString(R.string.alert_upload_error), true)
            }
        } ?: run {
            crashlytics.log("Failed to upload.")
            finishWithError(resources.getString(R.string.alert_upload_error), true)
        }
    }

    internal fun updateNotificationProgress(progress: Int, showCompressingText: Boolean, videoId: Int? = null) {
        // With a video id, the shown value is capped by the lowest per-video percent. With 2
        // videos, one done (count 1) and the other at 40, the caller passes (100 + 40) / 2 = 70,
        // and the cap lowers it to 40.
        var progress = progress
        if (showCompressingText && videoId != null) {
            for (i in 0 until videoCompressionProgress.size()) {
                progress = min(progress, videoCompressionProgress[videoCompressionProgress.keyAt(i)])
            }
        }
        progress = min(progress, 100)
        // The value must rise to be shown; equal or lower values do nothing. Each shown update
        // rebuilds the notification under REPORT_NOTIFY_ID and keeps the service in the
        // foreground.
        if (progress > lastProgress) {
            val message = if (showCompressingText && videoId != null) {
                "${resources.getString(R.string.alert_notification_compress_sufix)} ($progress%)"
            } else {
                "${resources.getString(R.string.alert_progress)} $progress%"
            }
            notifyBuilder.setContentText(message).setProgress(100, progress, false).setPriority(NotificationCompat.PRIORITY_HIGH)
            startForeground(REPORT_NOTIFY_ID, notifyBuilder.build())
            sendBroadcast(ACTION_UPDATE, if (showCompressingText) COMPRESS else null, progress, videoId != null)
            // Reaching 100 resets the baseline to 0, so the upload phase after compression can
            // start showing low percents again.
            lastProgress = if (progress != 100) progress else 0
            pendingVideoId = videoId
        }
    }

    /**
     * Leaves the foreground state but posts the finished notification again under the same id, so
     * it stays visible. The report page pending intent is set on the builder and may be null when
     * no "report" service is routed.
     */
    private fun finishUpload() {
        notifyBuilder.setContentText(resources.getString(R.string.alert_finish)).setOngoing(false).setContentIntent(createReportPendingIntent()).setAutoCancel(true).setProgress(0, 0, false).setPriority(NotificationCompat.PRIORITY_LOW)
        stopForeground(true)
        notificationManager.notify(REPORT_NOTIFY_ID, notifyBuilder.build())
        sendBroadcast(ACTION_FINISH)
    }

    /**
     * The notification is changed only when showUserMessage is true; the ACTION_ERROR broadcast
     * with the text is always sent.
     */
    private fun finishWithError(resultText: String, showUserMessage: Boolean) {
        if (showUserMessage) {
            notifyBuilder.setContentText(resultText).setProgress(0, 0, false).setOngoing(false)
            stopForeground(true)
            notificationManager.notify(REPORT_NOTIFY_ID, notifyBuilder.build())
        }
        sendBroadcast(ACTION_ERROR, resultText, 0)
    }

    private fun showFinishingNotification() {
        // Shown once the finish body is written, while the server response is still being read;
        // ACTION_FINISHING tells receivers this phase started.
        notifyBuilder.setContentText(resources.getString(R.string.alert_finishing)).setProgress(100, 100, true).setPriority(NotificationCompat.PRIORITY_DEFAULT)
        startForeground(REPORT_NOTIFY_ID, notifyBuilder.build())
        sendBroadcast(ACTION_FINISHING)
    }

    private fun showStartNotification() {
        notifyBuilder.setContentText("${resources.getString(R.string.alert_progress)} 0%").setOngoing(true).setProgress(100, 0, false).setPriority(NotificationCompat.PRIORITY_HIGH)
        startForeground(REPORT_NOTIFY_ID, notifyBuilder.build())
        sendBroadcast(ACTION_START)
    }

    /**
     * Writes one part, then the delimiter line that the next part or the end of the body relies
     * on. Null or blank values write nothing at all. For "abc", the headers, a blank line, the
     * UTF-8 bytes and "--*****\r\n" are written, and 3 is added to sentBytes (characters, not
     * bytes).
     */
    private fun writeFormField(fieldName: String, fieldValue: String?, isLastPostParam: Boolean = false) {
        if (!TextFormatter.hasText(fieldValue)) {
            return
        }
        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"$fieldName\"\r\n")
        dataOutputStream.writeBytes("Content-Type: text/plain; charset=UTF-8\r\n")
        dataOutputStream.writeBytes("Content-Length: " + fieldValue!!.length + "\r\n")
        dataOutputStream.writeBytes("\r\n")
        dataBuffer = fieldValue.toByteArray(StandardCharsets.UTF_8)
        dataOutputStream.write(dataBuffer, 0, dataBuffer.size)
        dataOutputStream.writeBytes("\r\n")
        val lastParamSuffix = if (isLastPostParam) "--\r\n" else "\r\n"
        dataOutputStream.writeBytes("--*****$lastParamSuffix")
        sentBytes += fieldValue.length
    }

    /**
     * Only ACTION_ERROR and ACTION_UPDATE carry extras. EXTRA_COMPRESS and EXTRA_VIDEO_COMPRESSING
     * are put as true whenever the matching argument is non-null, whatever its value. The intent
     * is passed to sendBroadcast on LocalBroadcastManager.getInstance(this).
     */
    private fun sendBroadcast(action: String, result: String? = null, progressPercent: Int? = null, videoCompressing: Boolean? = null) {
        val intent = Intent(action)
        when (action) {
            ACTION_ERROR -> intent.putExtra(EXTRA_RESULT, result)
            ACTION_UPDATE -> {
                intent.putExtra(EXTRA_PROGRESS_PERCENT, progressPercent)
                result?.let { intent.putExtra(EXTRA_COMPRESS, true) }
                videoCompressing?.let { intent.putExtra(EXTRA_VIDEO_COMPRESSING, true) }
            }
        }
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    private fun logStats(str: String, success: Boolean? = null) {
        // With a status the line is stored through logActionWithStatus, without one through
        // logAction.
        success?.let { statsDatabaseHelper.logActionWithStatus(str, it) }
            ?: statsDatabaseHelper.logAction(str)
    }

    /**
     * Picks the unit from the base-1024 logarithm: 5,000,000 gives 2.22, truncated to 2, so
     * 5,000,000 / 1024² = 4.77 prints as "4.8 MB". Zero or negative sizes give "0 b".
     */
    private fun formatSize(size: Long): String {
        if (size <= 0) return "0 b"
        val unitList = arrayOf("B", "kB", "MB", "GB", "TB")
        val digitGroups = (log10(size.toDouble()) / log10(1024.toDouble())).toInt()
        return DecimalFormat("#,##0.#")
            .format(size / 1024.0.pow(digitGroups.toDouble())) +
            " " + unitList[digitGroups]
    }

    /**
     * Server response messages are concatenated and logged as one string.
     */
    private fun handleServerResponse(finish: Boolean = false) {
        val startTime = System.currentTimeMillis()
        logStats("Getting server response...")

        // A non-200 code is only logged here. HttpURLConnection's getInputStream then throws for
        // error codes, and that exception reaches the caller's catch.
        val responseCode = connection.responseCode
        if (responseCode != HttpURLConnection.HTTP_OK) {
            crashlytics.log("Response http code: $responseCode")
        }

        connection.inputStream.run {
            // Lines are joined without separators and trimmed before Gson parses them into the
            // finish or init response type.
            val rawBody = BufferedReader(InputStreamReader(this)).let {
                val sb = StringBuilder()
                var line: String?
                while (true) {
                    line = it.readLine()
                    line ?: break
                    sb.append(line)
                }
                sb.toString().trim()
            }

            if (finish) {
                finishServerResponse = gson.fromJson(rawBody, ServerResponsePOJO::class.java)
            } else {
                initialServerResponse = gson.fromJson(rawBody, UploadInitServerResponse::class.java)
                // The init response is the only source of reportId.
                reportId = initialServerResponse.idReport
            }
            close()
        }

        // Messages are joined with ", " and then every ", " is removed, so ["a", "b"] is logged as
        // "ab". A null or empty list logs "empty".
        val messages = StringBuilder().let {
            val messages = if (finish) finishServerResponse?.messages else initialServerResponse.messages
            if (messages != null) {
                if (messages.isNotEmpty()) {
                    messages.forEach { msg ->
                        it.append(", $msg")
                    }
                    StringBuilder(it.toString().replace(", ", ""))
                } else "empty".let { str -> it.append(str) }
            } else "empty".let { str -> it.append(str) }
        }

        val values = if (finish) finishServerResponse else initialServerResponse
        val msg = "Server response code: $responseCode. " +
            "Body success: $values. " +
            "Body messages: $messages. " +
            "Duration: ${(System.currentTimeMillis() - startTime)}ms."
        // The line is logged as successful only with HTTP 200 and a true isSuccess in the parsed
        // body.
        logStats(msg, responseCode == HttpURLConnection.HTTP_OK && (if (finish) finishServerResponse?.isSuccess == true else initialServerResponse.isSuccess))
    }

    /**
     * Records the file to upload and its size for this video index, then starts compression when
     * free storage is at least the video's size. Otherwise the original file stays in videoFiles
     * and is uploaded as it is. Returns true only when the compression started.
     */
    private fun prepareVideo(video: AlertAttachment, videoId: Int): Boolean {
        if (video.uri == null) return false

        val uri = video.uri!!
        val picturesDir = ServerConfig.getPicturesDir(this)
        // Falls back to a file named by the URI's last path segment in the pictures directory.
        // With no segment either, the video gets no list entries.
        val file = try {
            val videoFile = PhotoUtils.getRealPathFromUri(this, uri) ?: throw FileNotFoundException()
            File(videoFile)
        } catch (ex: Exception) {
            crashlytics.recordException(ex)
            uri.lastPathSegment?.let {
                File(picturesDir, it)
            }
        } ?: return false

        // Inserted at videoId, so these parallel lists line up with videoAttachments by position.
        videoFiles.add(videoId, file)
        videoSizesBeforeCompression.add(videoId, AlertAttachment.calculateAttachmentSize(file))
        videoStartTimes.add(videoId, System.currentTimeMillis())

        if (ServerConfig.getStorageSize(this) >= video.sizeInBytes) {
            val trackInfo = SourceMedia()
            extractTrackInfo(trackInfo, uri)
            val compressionInfo = TargetMedia()

            try {
                // A fresh transformer for each video replaces the one made in onCreate. The
                // temporary .mp4 in the pictures directory is later removed by deleteCacheFiles on
                // success.
                mediaTransformer = com.linkedin.android.litr.MediaTransformer(this)
                val targetFile = File.createTempFile(video.toString(), ".mp4", picturesDir)
                compressionInfo.targetFile = targetFile
                videoCompressionTargetFiles.add(videoId, targetFile)
                compressionInfo.prepareTracks(trackInfo.tracks, uploadConfig)
                return compressVideo(trackInfo, compressionInfo, videoId)
            } catch (ex: Exception) {
                crashlytics.recordException(ex)
                logStats(
                    (
                        "\n" +
                            "                Video resolution changing failed for: ${videoId + 1}\n" +
                            "                Size: ${trackInfo.size}\n" +
                            "                Duration: ${trackInfo.duration}\n" +
                            "                Exception: $ex\n" +
                            "                "
                        ).trimIndent(),
                    false
                )
            }
        }
        return false
    }

    /**
     * This method prepares the media transformer and tracks for compression.
     */
    private fun compressVideo(trackInfo: SourceMedia, compressionInfo: TargetMedia, videoId: Int): Boolean {
        // Builds one transform option per target track and starts the transformer with the video
        // index as the job id, which the listener parses back with toInt(). Nothing starts when
        // there are no target tracks, and exceptions are only recorded; both return false.
        if (compressionInfo.trackCount < 1) return false
        val target = compressionInfo.targetFile
        if (target?.exists() == true) {
            // File.createTempFile already created the file, so the existing empty target is
            // deleted before use.
            target.delete()
        }
        val id = videoId.toString()

        try {
            // The value passed to MediaMuxerMediaTarget is the rotation of the last video track, 0 when
            // the track has none.
            var frameRate: Int? = 0
            for (track in trackInfo.tracks) {
                val trackType = track.mimeType
                if (trackType?.startsWith("video") == true)
                    frameRate = (track as VideoTrackFormat).rotation ?: 0
            }

            val inputFile = compressionInfo.targetFile
            val mediaSource = com.linkedin.android.litr.io.MediaMuxerMediaTarget(inputFile!!.path, compressionInfo.trackCount, frameRate!!, 0)
            val fileUri = trackInfo.uri!!
            val dataSource = com.linkedin.android.litr.io.MediaExtractorMediaSource(this, fileUri)
            val mediaTransformOptions: MutableList<com.linkedin.android.litr.TrackTransform> = ArrayList(compressionInfo.trackCount)
            val tracks: ArrayList<TargetTrack> = compressionInfo.tracks
            // Each option's output index is the count of options built so far, so target tracks
            // are numbered 0, 1, … in list order. Video tracks also get the extra setRenderer(...) setting.
            tracks.forEach { compressionOption ->
                val trackIndex = compressionOption.sourceTrackIndex!!
                val mediaTransformOption = com.linkedin.android.litr.TrackTransform.Builder(dataSource, trackIndex, mediaSource)
                    .setTargetTrack(mediaTransformOptions.size)
                    .setTargetFormat(buildMediaFormat(compressionOption))
                    .setEncoder(com.linkedin.android.litr.codec.MediaCodecEncoder())
                    .setDecoder(com.linkedin.android.litr.codec.MediaCodecDecoder())
                if (compressionOption.format is VideoTrackFormat) {
                    mediaTransformOption
                        .setRenderer(com.linkedin.android.litr.render.GlVideoRenderer(null))
                }
                mediaTransformOptions.add(mediaTransformOption.build())
            }
            mediaTransformer.transform(id, mediaTransformOptions, VideoCompressionListener(videoId), 100)
            return true
        } catch (ex: Exception) {
            crashlytics.recordException(ex)
        }
        return false
    }

    /**
     * Returns null when the track or its format is missing. Video is always set to "video/avc"
     * with the target size, bit rate, key frame interval and frame rate. Audio keeps its source
     * MIME type with channel count, sample rate and bit rate. A null property throws on !!, which
     * compressVideo's catch handles.
     */
    private fun buildMediaFormat(compressionOption: TargetTrack?): MediaFormat? {
        compressionOption ?: return null
        val track = compressionOption.format ?: return null
        val format = MediaFormat()

        if (track.mimeType!!.startsWith("video")) {
            val videoTrack = track as VideoTrackFormat
            format.setString(MediaFormat.KEY_MIME, "video/avc")
            format.setInteger(MediaFormat.KEY_WIDTH, videoTrack.width!!)
            format.setInteger(MediaFormat.KEY_HEIGHT, videoTrack.height!!)
            format.setInteger(MediaFormat.KEY_BIT_RATE, videoTrack.bitrate!!)
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, videoTrack.keyFrameInterval!!)
            format.setInteger(MediaFormat.KEY_FRAME_RATE, videoTrack.frameRate!!)
        } else if (track.mimeType!!.startsWith("audio")) {
            val audioTrack = track as AudioTrackFormat
            format.setString(MediaFormat.KEY_MIME, audioTrack.mimeType)
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, audioTrack.channelCount!!)
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, audioTrack.samplingRate!!)
            format.setInteger(MediaFormat.KEY_BIT_RATE, audioTrack.bitrate!!)
        }
        return format
    }

    /**
     * Fills the source description: the URI, the size from getFileSize, the duration in seconds,
     * and one track entry per video or audio track. Tracks of other types are left out. Missing
     * format keys become -1 through getFormatInt and getFormatLong.
     */
    private fun extractTrackInfo(trackInfo: SourceMedia, uri: Uri) {
        trackInfo.uri = uri
        trackInfo.size = getFileSize(this, uri)
        // Milliseconds to seconds as a float: 65,432 gives 65.432.
        trackInfo.duration = getVideoDuration(uri) / 1000f
        try {
            val extractor = MediaExtractor()
            extractor.setDataSource(this, uri, null)
            trackInfo.tracks = ArrayList(extractor.trackCount)

            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                val mimeType = format.getString(MediaFormat.KEY_MIME)
                mimeType?.also {
                    if (it.startsWith("video")) {
                        Log.d("AlertUploadService", "isVideo")
                        // The extractor index i is kept with the track so the transformer can read
                        // that same source track later.
                        VideoTrackFormat(i, it).also { videoTrack ->
                            videoTrack.width = getFormatInt(format, MediaFormat.KEY_WIDTH)
                            videoTrack.height = getFormatInt(format, MediaFormat.KEY_HEIGHT)
                            videoTrack.duration = getFormatLong(format, MediaFormat.KEY_DURATION)
                            videoTrack.frameRate = getFormatInt(format, MediaFormat.KEY_FRAME_RATE)
                            videoTrack.keyFrameInterval = getFormatInt(format, MediaFormat.KEY_I_FRAME_INTERVAL)
                            // MediaFormat.KEY_ROTATION exists from API 23; on older devices
                            // rotation is left unset.
                            if (Build.VERSION.SDK_INT >= 23) {
                                videoTrack.rotation = getFormatIntOrDefault(format, MediaFormat.KEY_ROTATION, 0)
                            }
                            videoTrack.bitrate = getFormatInt(format, MediaFormat.KEY_BIT_RATE)
                        }.apply {
                            trackInfo.tracks.add(this)
                        }
                    } else if (it.startsWith("audio")) {
                        AudioTrackFormat(i, it).apply {
                            channelCount = getFormatInt(format, MediaFormat.KEY_CHANNEL_COUNT)
                            samplingRate = getFormatInt(format, MediaFormat.KEY_SAMPLE_RATE)
                            duration = getFormatLong(format, MediaFormat.KEY_DURATION)
                            bitrate = getFormatInt(format, MediaFormat.KEY_BIT_RATE)
                        }.apply {
                            trackInfo.tracks.add(this)
                        }
                    }
                }
            }
        } catch (e: IOException) {
            // Only IOException is caught, so the tracks collected up to that point remain.
            Log.e("AlertUploadService", "Failed to extract source media.", e)
        }
    }

    private fun getVideoDuration(uri: Uri?): Long {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(this, uri)
            val time: String? = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)

            // Duration metadata is in milliseconds; a missing value gives 0.
            return time?.toLong() ?: 0L
        } finally {
            retriever.release()
        }
    }

    /**
     * @param uri A {@code content://} or {@code file://} URI.
     * @return Size of a file corresponding to {@code uri} in bytes, or -1 if it cannot be determined.
     */
    @SuppressLint("Recycle")
    fun getFileSize(context: Context, uri: Uri): Long {
        if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
            var length: Long = 0
            var fileDescriptor: AssetFileDescriptor? = null
            try {
                try {
                    fileDescriptor = context.contentResolver.openAssetFileDescriptor(uri, "r")
                    // A null descriptor gives 0. A negative statSize means the size is unknown and
                    // becomes -1.
                    length = fileDescriptor?.parcelFileDescriptor?.statSize ?: 0

                    if (length < 0L) {
                        return -1
                    }

                    return length
                } catch (e: FileNotFoundException) {
                    Log.e("AlertUploadService", "Unable to extract length from target file: $uri", e)
                    return -1
                }
            } finally {
                // The descriptor is closed on every path, including the early returns above.
                if (fileDescriptor != null) {
                    try {
                        fileDescriptor.close()
                    } catch (ioe: IOException) {
                        Log.e("AlertUploadService", "Unable to close file descriptor from target file: $uri", ioe)
                    }
                }
            }
        }
        // For file URIs File.length() is used; it reports 0 for a missing file. Other schemes give
        // -1.
        if (ContentResolver.SCHEME_FILE == uri.scheme && uri.path != null) {
            return File(uri.path!!).length()
        }
        return -1
    }

    /**
     * -1 marks a missing key, matching getFormatInt.
     */
    private fun getFormatLong(format: MediaFormat, key: String): Long {
        if (format.containsKey(key)) {
            return format.getLong(key)
        }
        return -1
    }

    private fun getFormatInt(format: MediaFormat, key: String): Int {
        return getFormatIntOrDefault(format, key, -1)
    }

    /**
     * containsKey is checked first so a missing key gives the default instead of an exception from
     * getInteger.
     */
    private fun getFormatIntOrDefault(format: MediaFormat, key: String, defaultValue: Int): Int {
        if (format.containsKey(key)) {
            return format.getInteger(key)
        }
        return defaultValue
    }

    private fun openPostConnection(url: String) {
        // Tags this thread's socket traffic with UPLOAD_TAG for network usage statistics.
        TrafficStats.setThreadStatsTag(UPLOAD_TAG)
        connection = URL(url).openConnection() as HttpsURLConnection
        connection.apply {
            doInput = true
            doOutput = true
            useCaches = false
            // Chunked streaming sends the body in 256 KiB (262,144-byte) chunks, so the body never
            // needs to be buffered to learn its length.
            setChunkedStreamingMode(1024 * 256)
            requestMethod = "POST"
            setRequestProperty("Connection", "Keep-Alive")
            setRequestProperty("User-agent", session?.agentString)
            setRequestProperty("Cookie", cookies)
            // The boundary declared here must match the "--*****" delimiters that writeFormField
            // writes.
            setRequestProperty("Content-Type", "multipart/form-data;boundary=*****")
        }
        logStats("Opening connection: ${connection.url}")
        dataOutputStream = DataOutputStream(connection.outputStream)
        // The opening delimiter is written at once, so every writeFormField part follows a
        // delimiter line.
        dataOutputStream.writeBytes("--*****\r\n")
    }

    private fun closeConnection() {
        // Flushed before closing so the last buffered part reaches the connection. Disconnect
        // comes only after the response was read in handleServerResponse.
        dataOutputStream.run {
            flush()
            close()
        }

        connection.disconnect()
        logStats("Connection closed: ${connection.url}.")
    }

    private fun reportExceptions(list: ArrayList<Exception>) {
        list.forEach {
            crashlytics.recordException(it)
        }
    }

    /**
     * Placeholder used only in the log line, so blank report fields show as "empty".
     */
    private fun String?.emptyIfBlank() = if (TextFormatter.hasText(this)) this else "empty"

    private fun createNotificationBuilder() {
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only on Android O and later; older versions pass the plain id
        // constant to the builder.
        val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getNotificationsHelper(this).createChannel(SEND_REPORT_CHANNEL, R.string.notification_channel_alert_title, R.string.notification_channel_alert_desc, NotificationManager.IMPORTANCE_LOW)
        } else {
            SEND_REPORT_CHANNEL
        }

        // One builder is reused for every notification; each later call changes its text and
        // progress and posts it again under REPORT_NOTIFY_ID.
        notifyBuilder = NotificationCompat.Builder(this, channelId).apply {
            setSmallIcon(R.drawable.ic_insert_photo_white_24dp)
            setCategory("progress")
            setPriority(NotificationCompat.PRIORITY_DEFAULT)
            setContentTitle(resources.getString(R.string.alert_title))
            setProgress(100, 0, true)
            setContentIntent(createAlertPendingIntent())
            setColor(ContextCompat.getColor(this@AlertUploadService, R.color.tsi_blue))
        }
    }

    private fun createAlertPendingIntent() =
        PendingIntent.getActivity(this, 0, Intent(this, AlertActivity::class.java), FLAG_UPDATE_CURRENT or FLAG_IMMUTABLE)

    private fun createReportPendingIntent(): PendingIntent? {
        // Returns null when no "report" service is routed; otherwise it opens the users' reports
        // link of that service in ServiceWebActivity.
        return UrlRouter.getServiceByType(this, "report")?.let { service ->
            PendingIntent.getActivity(
                this,
                0,
                ServiceWebActivity.createIntent(this, service, TrafficWebActivity.prepareUsersReportsLink(service.getPrimaryBaseUrl())),
                FLAG_UPDATE_CURRENT or FLAG_IMMUTABLE
            )
        }
    }

    /**
     * Deletes every entry directly in the pictures directory, which includes the compressed
     * temporary videos. Nothing happens when the directory is missing or empty.
     */
    private fun deleteCacheFiles() {
        val dir = ServerConfig.getPicturesDir(this)
        if (dir.isDirectory && !dir.listFiles().isNullOrEmpty()) {
            val children = dir.listFiles()!!
            for (child in children) {
                child.delete()
            }
        }
    }

    /**
     * Receives transformer callbacks for one video. Each callback's id is the video index as a
     * string, set in compressVideo, while videoIndex comes from the constructor; both hold the
     * same number.
     */
    inner class VideoCompressionListener(private val videoIndex: Int) : com.linkedin.android.litr.TransformationListener {
        /**
         * Keeps the throwable for batch reporting and marks the video as done at 100, so a failed
         * video cannot keep the worker thread waiting.
         */
        override fun onError(id: String, throwable: Throwable?, failureMessages: List<com.linkedin.android.litr.analytics.TrackTransformationInfo>?) {
            Log.e("AlertUploadService", "onError#$id: $throwable", throwable)
            errors.add(throwable as Exception)
            setVideoProgress(videoIndex, 100)
        }

        /**
         * Overall compression percent counts finished videos as 100 each. With 3 videos, 1
         * finished and this one at 0.5, the result is (100 + 50) / 3 = 50.
         */
        override fun onProgress(id: String, progress: Float) {
            val progressInPercent = (progress * 100).toInt()
            Log.d("AlertUploadService", "onProgress#$id: $progressInPercent%")
            videoCompressionProgress.put(videoIndex, progressInPercent)
            updateNotificationProgress((compressedVideoCount * 100 + progressInPercent) / videoAttachments.size, true, id.toInt())
        }

        /**
         * Counts the video as finished and updates progress: the first of 2 videos gives 1 * 100 /
         * 2 = 50. When failure messages are present, the compressed file replaces the original in
         * videoFiles, so the upload sends it. The logged duration is the sum of getDuration() from the first
         * and, when present, the second entry.
         */
        override fun onCompleted(id: String, failureMessages: List<com.linkedin.android.litr.analytics.TrackTransformationInfo>?) {
            Log.d("AlertUploadService", "onCompleted#$id: $failureMessages")
            val videoId = id.toInt()
            videoCompressionProgress.put(videoIndex, 100)
            updateNotificationProgress(++compressedVideoCount * 100 / videoAttachments.size, true, videoId)
            failureMessages?.get(0)?.let {
                val file = videoCompressionTargetFiles[videoId]
                val duration = if (failureMessages.size > 1) {
                    val duration = it.getDuration()
                    val audioDuration = failureMessages[1].getDuration()
                    duration + audioDuration
                } else {
                    it.getDuration()
                }
                val sizeAfter = AlertAttachment.calculateAttachmentSize(file)
                logStats(
                    "Video resolution changed ${videoId + 1}. " +
                        "Size before: ${formatSize(videoAttachments[videoId].sizeInBytes)}. " +
                        "Size after: ${formatSize(sizeAfter)} " +
                        "(${sizeAfter * 100 / videoAttachments[videoId].sizeInBytes}%). " +
                        "Duration: ${duration / 1000.toDouble()}s.",
                    true
                )
                videoFiles[videoId] = file
            }
            checkAllDone()
        }

        /**
         * Cancellation marks the video as done at 100, so the wait in handleIntentData can end.
         */
        override fun onCancelled(id: String, failureMessages: List<com.linkedin.android.litr.analytics.TrackTransformationInfo>?) {
            Log.d("AlertUploadService", "onCancelled#$id: $failureMessages")
            setVideoProgress(videoIndex, 100)
        }

        /**
         * Sets this video's entry to 0. The first video's start also shows the start notification.
         */
        override fun onStarted(id: String) {
            Log.d("AlertUploadService", "onStarted#$id")
            val videoId = id.toInt()
            videoCompressionProgress.put(videoIndex, 0)
            updateNotificationProgress(0, true, videoId)
            logStats("Changing video resolution: ${videoId + 1}/${videoAttachments.size}")
            if (videoId == 0) {
                showStartNotification()
            }
        }

        private fun setVideoProgress(videoIndex: Int, progressInPercent: Int) {
            videoCompressionProgress.put(videoIndex, progressInPercent)
            checkAllDone()
        }

        /**
         * All videos are done only when the map has one entry per video and each entry is 100;
         * then isCompressing is cleared and handleIntentData continues.
         */
        private fun checkAllDone() {
            if (videoCompressionProgress.size() != videoAttachments.size) return
            var done = 0
            for (i in 0 until videoCompressionProgress.size()) {
                if (videoCompressionProgress[videoCompressionProgress.keyAt(i)] == 100) done++
            }
            if (done == videoAttachments.size) {
                Log.i("AlertUploadService", "Finished all video compressions")
                isCompressing = false
            }
        }
    }

    /**
     * Upload job for one video file: the same progress loop as for photos, breaking when uploadChunk()
     * reaches -1 or lower, then calling finish() and adding getUploadURL()'s text to uploadedResponses.
     */
    inner class UploadTask(
        private val videoSender: TusClient,
        private val videoBlob: TusUpload
    ) : TusExecutor() {
        @Throws(Exception::class)
        override fun makeAttempt() {
            val uploader = videoSender.resumeOrCreateUpload(videoBlob)
            val chunkSize = uploadConfig.chunkSize
            uploader.setChunkSize(chunkSize)

            while (true) {
                val totalLength = videoBlob.getSize()
                val uploadProgress = uploader.getOffset()
                // Percent of the blob sent so far: 3,000,000 of 12,000,000 gives 25.
                val progressPercent = uploadProgress * 100f / totalLength
                updateNotificationProgress(progressPercent.toInt(), false)
                if (uploader.uploadChunk() <= -1) {
                    break
                }
            }
            uploader.finish()
            uploadedResponses.add(uploader.getUploadURL().toString())
        }
    }

    companion object {
        /**
         * Compared with AlertAttachment.type to sort attachments into photos and videos.
         */
        private const val TYPE_VIDEO = 11
        private const val TYPE_PHOTO = 22
        /**
         * Every notification of this service uses this id, so each update replaces the previous
         * one.
         */
        private const val REPORT_NOTIFY_ID = 567190
        private const val UPLOAD_TAG = 321
        private const val SEND_REPORT_CHANNEL = "send_report_channel"
        private const val COMPRESS = "compressing"

        /**
         * Public action and extra names that receivers of the progress broadcasts match against.
         */
        const val ACTION_START = "ACTION_START"
        const val ACTION_UPDATE = "ACTION_UPDATE"
        const val ACTION_FINISHING = "ACTION_FINISHING"
        const val ACTION_FINISH = "ACTION_FINISH"
        const val ACTION_ERROR = "ACTION_ERROR"
        const val EXTRA_RESULT = "EXTRA_RESULT"
        const val EXTRA_PROGRESS_PERCENT = "EXTRA_PROGRESS_PERCENT"
        const val EXTRA_COMPRESS = "EXTRA_COMPRESS"
        const val EXTRA_VIDEO_COMPRESSING = "EXTRA_VIDEO_COMPRESSING"
    }
}
