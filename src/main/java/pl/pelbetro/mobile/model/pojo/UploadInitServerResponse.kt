/*
 * Gson model of the upload init reply: a success flag, error messages and the report id read from
 * "id_report", which may be null.
 */
package pl.pelbetro.mobile.model.pojo

import com.google.gson.annotations.SerializedName

data class UploadInitServerResponse(
        @SerializedName("success")
        val isSuccess: Boolean = false,
        @SerializedName("errors")
        val messages: Array<String>?,
        @SerializedName("id_report")
        val idReport: String? = null
)
