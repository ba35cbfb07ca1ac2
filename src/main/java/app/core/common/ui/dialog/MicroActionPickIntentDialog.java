package app.core.common.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.List;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.model.microaction.MicroAction;

/**
 * Lists a revealed micro action's options (event dates, numbers, addresses, pages); picking one
 * starts the calendar, contact, dialer, mail, map or browser intent it holds.
 */
public class MicroActionPickIntentDialog extends DialogFragment {

    private static final String ARG_ACTION = "micro_action";

    public static MicroActionPickIntentDialog newInstance(MicroAction action) {
        MicroActionPickIntentDialog dialog = new MicroActionPickIntentDialog();

        Bundle arguments = new Bundle();
        arguments.putParcelable(ARG_ACTION, action);
        dialog.setArguments(arguments);

        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MicroAction action = requireArguments().getParcelable(ARG_ACTION);
        final List<MicroAction.Option> options = action.getOptions();

        String[] labels = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            labels[i] = options.get(i).getLabel();
        }

        return new AlertDialog.Builder(requireActivity(), R.style.AppTheme_AlertDialog)
                .setTitle(action.getTitle())
                .setItems(labels, (dialog, which) -> options.get(which).perform(requireActivity()))
                .setNegativeButton(R.string.micro_action_cancel, (dialog, which) -> {})
                .create();
    }
}
