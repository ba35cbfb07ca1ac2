package pl.pelbetro.mobile.model.upload.params

/**
 * Keys under which upload settings are looked up; the values are lookup names, not the settings
 * themselves.
 */
class UploadConfigParams {

    /**
     * INIT_URL, FINISH_URL and CANCEL_URL lack the UPLOAD_ prefix the other keys share, so a
     * prefix-based lookup would miss them.
     */
    companion object {

        /**
         * Base url.
         */
        const val URL = "UPLOAD_URL"

        /**
         * Upload chunk size.
         */
        const val CHUNK_SIZE = "UPLOAD_CHUNK_SIZE"

        /**
         * Maximum image height.
         */
        const val IMG_MAX_HEIGHT = "UPLOAD_IMG_MAX_HEIGHT"

        /**
         * Image quality.
         */
        const val IMG_QUALITY = "UPLOAD_IMG_QUALITY"

        /**
         * Maximum video height.
         */
        const val VIDEO_MAX_HEIGHT = "UPLOAD_VIDEO_MAX_HEIGHT"

        /**
         * Maximum video width.
         */
        const val VIDEO_MAX_WIDTH = "UPLOAD_VIDEO_MAX_WIDTH"

        /**
         * Video bitrate.
         */
        const val VIDEO_BITRATE = "UPLOAD_VIDEO_BITRATE"

        /**
         * Audio bitrate.
         */
        const val AUDIO_BITRATE = "UPLOAD_AUDIO_BITRATE"

        /**
         * Video frame rate.
         */
        const val FRAME_RATE = "UPLOAD_FRAME_RATE"

        /**
         * Video key frame interval.
         */
        const val KEY_FRAME_INTERVAL = "UPLOAD_KEY_FRAME_INTERVAL"

        /**
         * Video mime type.
         */
        const val MIME_TYPE = "UPLOAD_MIME_TYPE"

        /**
         * Upload init url.
         */
        const val INIT_URL = "INIT_URL"

        /**
         * Upload finish url.
         */
        const val FINISH_URL = "FINISH_URL"

        /**
         * Upload cancel url.
         */
        const val CANCEL_URL = "CANCEL_URL"
    }
}
