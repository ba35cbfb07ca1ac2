package pl.pelbetro.mobile.model.upload.params

/**
 * Names of the fields sent with an upload.
 */
class UploadParams {

    /**
     * Field names expected by the server; changing a value changes the request the server
     * receives, so they must match it exactly.
     */
    companion object {

        /**
         * Report subject.
         */
        const val SUBJECT = "subject"

        /**
         * Publication message.
         */
        const val MESSAGE = "message"

        /**
         * Message author.
         */
        const val AUTHOR = "author"

        /**
         * Rodo agreement.
         */
        const val GDPR = "rodo"

        /**
         * Contact publication agreement.
         */
        const val CONTACT_PUBLICATION = "contact_publicate"

        /**
         * Attachments files.
         */
        const val ATTACHMENTS = "attachments"

        /**
         * Report id.
         */
        const val ID_REPORT = "id_report"


        /**
         * Report type.
         */
        const val REPORT_TYPE = "report_type"

        /**
         * Report tags.
         */
        const val REPORT_TAG = "keywords"


        /**
         * News id.
         */
        const val NEWS = "id_news"


        /**
         * Contact email address.
         */
        const val EMAIL = "email"

        /**
         * Contact phone number.
         */
        const val PHONE = "phone"

        /**
         * Accuracy of the location.
         */
        const val LOC_ACC = "loc_acc"

        /**
         * Publication location latitude.
         */
        const val LOC_LAT = "loc_lat"

        /**
         * Publication location longitude.
         */
        const val LOC_LNG = "loc_lng"


        /**
         * App identifier.
         */
        const val APP_ID = "app_id"
        /**
         * String with device for server log.
         */
        const val DEVICE = "log_device"
        /**
         * String with os version for server log.
         */
        const val OS_VERSION = "log_os_version"
        /**
         * Terms of service agreement.
         */
        const val TERMS = "terms"
        /**
         * Connection type for server log.
         */
        const val CONNECTION_TYPE = "log_connection_type"
        /**
         * Photo count for server log.
         */
        const val PHOTO_COUNT = "log_photo_count"
        /**
         * Video count for server log.
         */
        const val VIDEO_COUNT = "log_video_count"
    }
}
