/*
 * Holds one static, replaceable LogSink, which starts as the platform logger.
 */
package app.log;

public final class LogProvider {
    public static LogSink sink = new AndroidLogSink();

    public static LogSink getSink() {
        return sink;
    }
}
