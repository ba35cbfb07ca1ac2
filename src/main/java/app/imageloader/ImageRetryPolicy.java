package app.imageloader;

import com.android.volley.DefaultRetryPolicy;

public class ImageRetryPolicy extends DefaultRetryPolicy {
    /**
     * Volley DefaultRetryPolicy: 5 s initial timeout, 2 retries, backoff multiplier 1.0, so every
     * attempt keeps the same 5 s timeout.
     */
    private final static int SOCKET_TIMEOUT_MS = 5000;

    public ImageRetryPolicy() {
        super(SOCKET_TIMEOUT_MS, 2, 1.0F);
    }
}
