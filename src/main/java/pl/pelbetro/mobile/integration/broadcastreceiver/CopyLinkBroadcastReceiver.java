/*
 * Copies the URI carried as the intent's data to the system clipboard and confirms it with a short
 * toast; an intent without data does nothing.
 */
package pl.pelbetro.mobile.integration.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.util2.ToastHelper;

import pl.pelbetro.mobile.R;

public class CopyLinkBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Uri uri = intent.getData();

        if (uri != null) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // The URI's string form is also the clip's text, so pasting into a plain-text field
            // gives the link; the clip label is left null.
            ClipData clip = ClipData.newUri(null, uri.toString(), uri);
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
                // The toast appears only after the clip was actually set.
                ToastHelper.INSTANCE.showShortResource(context, R.string.copy_link_confirmed);
            }
        }
    }
}
