/*
 * Holds the action names and extra keys for broadcasts about an upload's progress. The ACTION_
 * values name the stage reached, and the EXTRA_ values key the payload of each broadcast.
 */
package pl.pelbetro.mobile.model.upload.params

/**
 * Params used for broadcasting an update to the receiver.
 */
class IntentParamsSend {

    companion object {

        /**
         * Broadcast params
         */
        const val START = "ACTION_START"
        const val UPDATE = "ACTION_UPDATE"
        const val FINISH = "ACTION_FINISH"
        const val FINISHING = "ACTION_FINISHING"
        const val ERROR = "ACTION_ERROR"
        const val RESULT = "EXTRA_RESULT"
        const val COMPRESS = "EXTRA_COMPRESS"
        const val PROGRESS_PERCENT = "EXTRA_PROGRESS_PERCENT"
        const val VIDEO_COMPRESSING = "EXTRA_VIDEO_COMPRESSING"
    }
}
