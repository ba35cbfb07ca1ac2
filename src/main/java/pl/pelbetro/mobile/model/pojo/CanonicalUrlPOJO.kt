/*
 * Wraps one non-null url, which Gson binds to the JSON key "url".
 */
package pl.pelbetro.mobile.model.pojo

import com.google.gson.annotations.SerializedName

data class CanonicalUrlPOJO (

    @SerializedName("url")
    var url: String

)
