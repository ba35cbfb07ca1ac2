/*
 * Gson model for a single live-transmission event; SerializedName maps the snake_case JSON keys
 * onto these properties.
 */
package pl.pelbetro.mobile.model.pojo.live

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so any field missing from the JSON stays zero or null.
 */
data class LiveEventPOJO(
    // identity
    var id: Int = 0,
    var transmissionId: Int = 0,

    // event data
    var content: String? = null,
    var minute: String? = null,
    var ico: Int = 0,
    @SerializedName("ico_url")
    var icoUrl: String? = null,
    @SerializedName("current_score")
    var currentScore: String? = null,
    @SerializedName("show_score")
    var showScore: Int = 0,

    var url: String? = null
)
