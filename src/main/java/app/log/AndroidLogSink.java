/*
 * Forwards each LogSink call to the platform Log at info or debug level and returns its result.
 */
package app.log;

import android.util.Log;

public class AndroidLogSink implements LogSink {
    @Override
    public int i(String tag, String msg) {
        return Log.i(tag, msg);
    }

    @Override
    public int d(String tag, String msg) {
        return Log.d(tag, msg);
    }
}
