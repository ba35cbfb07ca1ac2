package app.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import pl.pelbetro.mobile.R;

/**
 * Asks where a report attachment comes from and hands the choice to the host activity:
 * 0 pick from the device, 1 take a photo, 2 record a video.
 */
public class AlertAttachmentDialog extends DialogFragment {

    public interface OnAttachmentSourceSelectedListener {
        void onAttachmentSourceSelected(int source);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The list position is the source number, so the array order must stay as above.
        return new AlertDialog.Builder(requireActivity(), R.style.AppTheme_AlertDialog)
                .setTitle(R.string.alert_attachment_dialog_title)
                .setItems(R.array.alert_attachment_sources, (dialog, which) ->
                        ((OnAttachmentSourceSelectedListener) requireActivity()).onAttachmentSourceSelected(which))
                .create();
    }
}
