/*
 * Shows a batch help dialog. newInstance returns the fragment with an empty argument bundle.
 * onCreateDialog inflates the batch help layout and presents it in an alert dialog with a help
 * icon from the current theme, a title, and an OK button that does nothing beyond the default
 * dismissal.
 */
package uk.co.norlatix.barcodearchitect.dialogue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import uk.co.norlatix.barcodearchitect.R;
import uk.co.norlatix.barcodearchitect.ThemeHelper;

public class BatchHelpDialogFragment extends DialogFragment {

    public static BatchHelpDialogFragment newInstance() {
        BatchHelpDialogFragment frag = new BatchHelpDialogFragment();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = requireActivity();
        final LayoutInflater inflater = activity.getLayoutInflater();
        final View item = inflater.inflate(R.layout.batch_help, activity.findViewById(R.id.bci_layout_root));

        // The icon is resolved from a theme attribute rather than a fixed drawable, so it follows
        // whichever theme is active.
        return new AlertDialog.Builder(activity)
                .setIcon(ThemeHelper.getThemeIcon(activity, R.attr.ic_help))
                .setTitle(R.string.alert_batch_help)
                .setView(item)
                .setPositiveButton(R.string.alert_dialog_ok, (dialog, whichButton) -> {
                })
                .create();
    }
}
