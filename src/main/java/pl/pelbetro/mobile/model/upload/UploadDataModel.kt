/*
 * Holds one report submission: the sender's contact details, subject and message, the linked news
 * id, consent flags, location with accuracy, report type, tags and attachments. The secondary
 * constructor rebuilds an instance from Intent extras.
 */
package pl.pelbetro.mobile.model.upload

import android.content.Intent
import pl.pelbetro.mobile.model.AlertAttachment

data class UploadDataModel(
        var author: String?,
        var email: String?,
        var phone: String?,
        var subject: String?,
        var message: String?,
        var newsId: Int = 0,
        var gdprAgreement: Int?,
        var latitude: Double = 0.0,
        var longitude: Double = 0.0,
        var accuracy: Float = 0.0f,
        var reportType: Int = -1,
        var reportTags: ArrayList<String> = arrayListOf(),
        var attachments: ArrayList<AlertAttachment> = arrayListOf(),
        var contactPublication: Int?

) {
    /**
     * Missing extras fall back to defaults: 0 for news id and location, 0f for accuracy, -1 for
     * report type, and empty lists for tags and attachments. gdprAgreement and contactPublication
     * are nullable in the primary constructor, but here an absent extra gives 0, so an instance
     * built from an Intent never holds null in those two fields.
     */
    constructor(intent: Intent) : this(
            author = intent.getStringExtra("EXTRA_AUTHOR"),
            phone = intent.getStringExtra("EXTRA_PHONE"),
            email = intent.getStringExtra("EXTRA_EMAIL"),
            subject = intent.getStringExtra("EXTRA_SUBJECT"),
            message = intent.getStringExtra("EXTRA_MESSAGE"),
            newsId = intent.getIntExtra("EXTRA_NEWS", 0),
            gdprAgreement = intent.getIntExtra("EXTRA_GDPR_AGREEMENT", 0),
            latitude = intent.getDoubleExtra("EXTRA_LOC_LAT", 0.0),
            longitude = intent.getDoubleExtra("EXTRA_LOC_LNG", 0.0),
            accuracy = intent.getFloatExtra("EXTRA_LOC_ACC", 0.0f),
            reportType = intent.getIntExtra("EXTRA_REPORT_TYPE", -1),
            reportTags = intent.getStringArrayListExtra("EXTRA_REPORT_TAG") ?: arrayListOf(),
            attachments = intent.getParcelableArrayListExtra("EXTRA_ATTACHMENT_LIST") ?: arrayListOf(),
            contactPublication = intent.getIntExtra("EXTRA_CONTACT_PUBLICATION", 0)
    )

}
