package pl.pelbetro.mobile.integration.media.videocompression

/**
 * One track of a media file: its index in the source (as MediaExtractor numbers the tracks) and
 * its MIME type. Values a source does not report stay null or are -1.
 */
open class MediaTrackFormat(val index: Int, val mimeType: String?)

/**
 * A video track. Width and height are the stored (unrotated) frame size; rotation is in degrees.
 */
class VideoTrackFormat(index: Int, mimeType: String?) : MediaTrackFormat(index, mimeType) {
    var width: Int? = null
    var height: Int? = null
    var bitrate: Int? = null
    var frameRate: Int? = null
    var keyFrameInterval: Int? = null
    var rotation: Int? = null
    var duration: Long? = null
}

/**
 * An audio track.
 */
class AudioTrackFormat(index: Int, mimeType: String?) : MediaTrackFormat(index, mimeType) {
    var channelCount: Int? = null
    var samplingRate: Int? = null
    var bitrate: Int? = null
    var duration: Long? = null
}
