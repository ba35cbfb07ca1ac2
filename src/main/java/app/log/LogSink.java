package app.log;

/**
 * Destination of the app's log lines; LogProvider holds the one in use.
 */
public interface LogSink {
    int i(String tag, String msg);

    int d(String tag, String msg);
}
