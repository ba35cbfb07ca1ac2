/*
 * Describes one notification channel read from JSON: its default state, importance flag, optional
 * topic and optional short title.
 */
package pl.pelbetro.mobile.model.pojo

import com.google.gson.annotations.SerializedName

data class NotificationChannelPOJO(val name: String, val title: String, @SerializedName("title_short") val titleShort: String?,
                                   val description: String, val default: Boolean, val topic: String?, val important: Boolean,
                                   val value: Int)
