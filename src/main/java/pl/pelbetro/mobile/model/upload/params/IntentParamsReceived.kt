package pl.pelbetro.mobile.model.upload.params

/**
 * Params used as keys to pass the data of a report to upload.
 */
class IntentParamsReceived {

    /**
     * The values are Intent extra keys; sender and receiver must use the same constant, so
     * renaming a value breaks reports already queued or sent by older callers.
     */
    companion object {

        /**
         * Report type.
         */
        const val REPORT_TYPE = "EXTRA_REPORT_TYPE"

        /**
         * Report tag.
         */
        const val REPORT_TAG = "EXTRA_REPORT_TAG"

        /**
         * Report subject.
         */
        const val SUBJECT = "EXTRA_SUBJECT"

        /**
         * Report message.
         */
        const val MESSAGE = "EXTRA_MESSAGE"

        /**
         * Your name.
         */
        const val AUTHOR = "EXTRA_AUTHOR"

        /**
         * Your email address.
         */
        const val EMAIL = "EXTRA_EMAIL"

        /**
         * Your telephone number.
         */
        const val PHONE = "EXTRA_PHONE"

        /**
         * Your location latitude.
         */
        const val LOC_LAT = "EXTRA_LOC_LAT"

        /**
         * Your location longitude.
         */
        const val LOC_LNG = "EXTRA_LOC_LNG"

        /**
         * Your location accuracy.
         */
        const val LOC_ACC = "EXTRA_LOC_ACC"

        /**
         * GDPR agreement.
         */
        const val GDPR = "EXTRA_GDPR_AGREEMENT"

        /**
         * Contact publication agreement.
         */
        const val CONTACT_PUBLICATION = "EXTRA_CONTACT_PUBLICATION"

        /**
         * Attachments.
         */
        const val ATTACHMENTS = "EXTRA_ATTACHMENT_LIST"

        /**
         * News id.
         */
        const val NEWS = "EXTRA_NEWS"
    }
}
