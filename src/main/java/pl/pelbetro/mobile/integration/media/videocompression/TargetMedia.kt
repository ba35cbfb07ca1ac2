package pl.pelbetro.mobile.integration.media.videocompression

import java.io.File

import kotlin.math.min

import pl.pelbetro.mobile.model.upload.UploadConfigModel

/**
 * The compressed video: the file it is written to and one target track per source video or audio
 * track, with the limits from the upload settings.
 */
class TargetMedia {
    var targetFile: File? = null
    val tracks: ArrayList<TargetTrack> = ArrayList()

    val trackCount: Int
        get() = tracks.size

    /**
     * Video is scaled down (never up) to fit the maximum size, in the source's orientation, with
     * even sides; bit rate and frame rate are the configured ones, or the source's when lower.
     * Audio keeps its MIME type, channels and sample rate and gets the configured bit rate.
     */
    fun prepareTracks(sourceTracks: List<MediaTrackFormat>, config: UploadConfigModel) {
        tracks.clear()
        for (source in sourceTracks) {
            val format = when (source) {
                is VideoTrackFormat -> VideoTrackFormat(source.index, source.mimeType).apply {
                    val sourceWidth = source.width ?: -1
                    val sourceHeight = source.height ?: -1
                    val landscape = sourceWidth >= sourceHeight
                    val maxWidth = if (landscape) config.videoMaxWidth else config.videoMaxHeight
                    val maxHeight = if (landscape) config.videoMaxHeight else config.videoMaxWidth
                    if (sourceWidth > 0 && sourceHeight > 0) {
                        val scale = min(1f, min(maxWidth.toFloat() / sourceWidth, maxHeight.toFloat() / sourceHeight))
                        width = (sourceWidth * scale).toInt() / 2 * 2
                        height = (sourceHeight * scale).toInt() / 2 * 2
                    } else {
                        width = maxWidth
                        height = maxHeight
                    }
                    bitrate = lowerKnown(source.bitrate, config.videoBitrate.toInt())
                    frameRate = lowerKnown(source.frameRate, config.frameRate)
                    keyFrameInterval = config.keyFrameInterval
                    rotation = source.rotation
                    duration = source.duration
                }
                is AudioTrackFormat -> AudioTrackFormat(source.index, source.mimeType).apply {
                    channelCount = source.channelCount
                    samplingRate = source.samplingRate
                    bitrate = config.audioBitrate.toInt()
                    duration = source.duration
                }
                else -> continue
            }
            tracks.add(TargetTrack(source.index, format))
        }
    }

    private fun lowerKnown(sourceValue: Int?, limit: Int): Int =
        if (sourceValue != null && sourceValue > 0) min(sourceValue, limit) else limit
}
