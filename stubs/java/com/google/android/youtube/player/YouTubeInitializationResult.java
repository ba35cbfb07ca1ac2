// A stand-in for com.google.android.youtube.player.YouTubeInitializationResult, because the
// YouTube Android Player API is not served by any registry: the results the app checks, and an
// error dialog that for a missing YouTube app offers its store page.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

public enum YouTubeInitializationResult {
    UNKNOWN_ERROR,
    SERVICE_MISSING;

    public boolean isUserRecoverableError() {
        return this == SERVICE_MISSING;
    }

    public Dialog getErrorDialog(final Activity activity, final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage("YouTube: " + name());
        if (isUserRecoverableError()) {
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> activity.startActivityForResult(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.youtube")), requestCode));
            builder.setNegativeButton(android.R.string.cancel, null);
        } else {
            builder.setPositiveButton(android.R.string.ok, null);
        }
        return builder.create();
    }
}
