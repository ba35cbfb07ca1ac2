package pl.pelbetro.mobile.integration.media.videocompression

import android.net.Uri

/**
 * The video to compress: its URI, size in bytes, duration in seconds and its video and audio
 * tracks.
 */
class SourceMedia {
    var uri: Uri? = null
    var size: Long = 0
    var duration: Float = 0f
    var tracks: ArrayList<MediaTrackFormat> = ArrayList()
}
