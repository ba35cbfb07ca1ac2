/*
 * Declares access to a GPS-request flag, the current accuracy and coordinates, and a GPS-not-ready
 * dialog.
 */
package app.assist;

public interface LocationProvider {
    boolean     getGPSRequested();
    void        setGPSRequested(boolean demand);
    float       getAccuracyCurrent();
    double      getLatitudeCurrent();
    double      getLongitudeCurrent();
    void        showGPSNotReadyDialog();
}
