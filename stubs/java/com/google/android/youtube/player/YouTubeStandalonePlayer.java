// A stand-in for com.google.android.youtube.player.YouTubeStandalonePlayer, because the YouTube
// Android Player API is not served by any registry: the video intent is a plain VIEW intent for
// the video's page, whose address carries the video id on to whatever app plays it.
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class YouTubeStandalonePlayer {

    private static final String EXTRA_INITIALIZATION_RESULT = "initialization_result";

    private YouTubeStandalonePlayer() {
    }

    public static Intent createVideoIntent(Activity activity, String developerKey, String videoId,
            int timeMillis, boolean autoplay, boolean lightboxMode) {
        String url = "https://www.youtube.com/watch?v=" + Uri.encode(videoId)
                + (timeMillis > 0 ? "&t=" + (timeMillis / 1000) + "s" : "");
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * The player that handled the intent may name its result in the returned data; anything else
     * counts as an unknown error.
     */
    public static YouTubeInitializationResult getReturnedInitializationResult(Intent data) {
        String name = data == null ? null : data.getStringExtra(EXTRA_INITIALIZATION_RESULT);
        try {
            return name == null ? YouTubeInitializationResult.UNKNOWN_ERROR : YouTubeInitializationResult.valueOf(name);
        } catch (IllegalArgumentException e) {
            return YouTubeInitializationResult.UNKNOWN_ERROR;
        }
    }
}
