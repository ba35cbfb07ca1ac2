/*
 * Keeps upload settings in the app's default SharedPreferences. The companion's saveToDefaults
 * writes a received UploadConfigPOJO there, and each UploadConfigModel reads every value once in
 * its init block into read-only properties. The companion constants are the fallback on both
 * sides, so for the numeric settings a field missing from the POJO and a key missing from
 * preferences give the same number. Values are copied when the model is built, so a model created
 * before saveToDefaults runs keeps the old settings and a new one must be built to see the new
 * ones.
 */
package pl.pelbetro.mobile.model.upload

import android.content.Context
import androidx.preference.PreferenceManager
import pl.pelbetro.mobile.model.pojo.UploadConfigPOJO

class UploadConfigModel(applicationContext: Context) {

    companion object {
        private const val defaultQuality = 80
        private const val defaultImgMaxHeight = 1440

        private const val defaultVideoMaxWidth = 1280
        private const val defaultVideoMaxHeight = 720

        private const val defaultAudioBitrate = 128000L
        private const val defaultVideoBitrate = 5000000L
        /**
         * 2 * 1024 * 1024 = 2097152 bytes. saveToDefaults never writes UPLOAD_CHUNK_SIZE, so init
         * uses this value unless some other writer stored that key.
         */
        private const val defaultChunkSize = 2 * 1024 * 1024
        private const val defaultFrameRate = 25
        private const val defaultKeyFrameInterval = 5

        private const val defaultMimeType = "video/hevc"

        /**
         * commit() writes synchronously, so a model constructed after this returns sees the new
         * values. The key strings must match those read in init. Passing a null URL or mime type
         * to putString removes that key under the Editor contract, so later reads get null for the
         * URLs or defaultMimeType for the mime type.
         */
        fun saveToDefaults(config: UploadConfigPOJO, context: Context) {
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putString("INIT_URL", config.urls?.init)
                    .putString("UPLOAD_URL", config.urls?.uploadServer)
                    .putString("FINISH_URL", config.urls?.finish)
                    .putString("CANCEL_URL", config.urls?.cancel)
                    .putInt("UPLOAD_IMG_QUALITY", config.image?.quality ?: defaultQuality)
                    .putInt("UPLOAD_IMG_MAX_HEIGHT", config.image?.size?.height ?: defaultImgMaxHeight)
                    .putInt("UPLOAD_VIDEO_MAX_WIDTH", config.video?.size?.width ?: defaultVideoMaxWidth)
                    .putInt("UPLOAD_VIDEO_MAX_HEIGHT", config.video?.size?.height ?: defaultVideoMaxHeight)
                    .putLong("UPLOAD_VIDEO_BITRATE", config.video?.videoBitrate ?: defaultVideoBitrate)
                    .putLong("UPLOAD_AUDIO_BITRATE", config.video?.audioBitrate ?: defaultAudioBitrate)
                    .putInt("UPLOAD_FRAME_RATE", config.video?.frameRate ?: defaultFrameRate)
                    .putInt("UPLOAD_KEY_FRAME_INTERVAL", config.video?.keyFrameInterval ?: defaultKeyFrameInterval)
                    .putString("UPLOAD_MIME_TYPE", config.video?.mimeType)
                    .commit()
        }
    }

    val initUrl: String?
    val url: String?
    val finishUrl: String?
    val cancelUrl: String?
    val imgQuality: Int
    val imgMaxHeight: Int
    val videoMaxWidth: Int
    val videoMaxHeight: Int
    val videoBitrate: Long
    val audioBitrate: Long
    val mimeType: String?
    val frameRate: Int
    val keyFrameInterval: Int
    val chunkSize: Int

    init {
        val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        initUrl = preferences.getString("INIT_URL", null)
        url = preferences.getString("UPLOAD_URL", null)
        finishUrl = preferences.getString("FINISH_URL", null)
        cancelUrl = preferences.getString("CANCEL_URL", null)
        imgQuality = preferences.getInt("UPLOAD_IMG_QUALITY", defaultQuality)
        imgMaxHeight = preferences.getInt("UPLOAD_IMG_MAX_HEIGHT", defaultImgMaxHeight)
        videoMaxWidth = preferences.getInt("UPLOAD_VIDEO_MAX_WIDTH", defaultVideoMaxWidth)
        videoMaxHeight = preferences.getInt("UPLOAD_VIDEO_MAX_HEIGHT", defaultVideoMaxHeight)
        videoBitrate = preferences.getLong("UPLOAD_VIDEO_BITRATE", defaultVideoBitrate)
        audioBitrate = preferences.getLong("UPLOAD_AUDIO_BITRATE", defaultAudioBitrate)
        // When the config carried no mime type, the key was removed by saveToDefaults, so this
        // yields "video/hevc".
        mimeType = preferences.getString("UPLOAD_MIME_TYPE", defaultMimeType)
        frameRate = preferences.getInt("UPLOAD_FRAME_RATE", defaultFrameRate)
        keyFrameInterval = preferences.getInt("UPLOAD_KEY_FRAME_INTERVAL", defaultKeyFrameInterval)
        chunkSize = preferences.getInt("UPLOAD_CHUNK_SIZE", defaultChunkSize)
    }

    /**
     * True only when all four endpoint URLs are non-null and non-empty. For example, a config
     * without a cancel URL leaves no CANCEL_URL key, so cancelUrl reads null and this returns
     * false.
     */
    fun isUploadPossible() =
            !initUrl.isNullOrEmpty() && !finishUrl.isNullOrEmpty() && !cancelUrl.isNullOrEmpty() && !url.isNullOrEmpty()


}
