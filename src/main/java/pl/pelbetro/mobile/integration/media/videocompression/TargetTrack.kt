package pl.pelbetro.mobile.integration.media.videocompression

/**
 * One output track: the source track it is made from and the format it is encoded to.
 */
class TargetTrack(var sourceTrackIndex: Int?, var format: MediaTrackFormat?)
