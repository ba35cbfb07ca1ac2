/*
 * Holds video upload settings that Gson fills from snake_case JSON keys; every field except size
 * may be null.
 */
package pl.pelbetro.mobile.model.pojo

import com.google.gson.annotations.SerializedName

data class VideoUploadInfoPOJO(
    var size: SizePOJO,
    @SerializedName("video_bitrate") val videoBitrate: Long?,
    @SerializedName("audio_bitrate") val audioBitrate: Long?,
    @SerializedName("frame_rate") val frameRate: Int?,
    @SerializedName("mime_type") val mimeType: String?,
    @SerializedName("key_frame_interval") val keyFrameInterval: Int?
)
