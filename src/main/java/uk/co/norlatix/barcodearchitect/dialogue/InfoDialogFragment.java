/*
 * Shows barcode information from a fixed layout. newInstance returns the fragment with an empty
 * argument bundle. onCreateDialog inflates the barcode info layout into an alert dialog with a
 * theme-resolved about icon, a title and an OK button that only closes it. Nothing is passed back
 * to the activity.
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

public class InfoDialogFragment extends DialogFragment {

    public static InfoDialogFragment newInstance() {
        InfoDialogFragment frag = new InfoDialogFragment();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = requireActivity();
        final LayoutInflater inflater = activity.getLayoutInflater();
        final View item = inflater.inflate(R.layout.barcode_info, activity.findViewById(R.id.bci_layout_root));

        // The icon comes from a theme attribute, so it changes with the active theme.
        return new AlertDialog.Builder(activity)
                .setIcon(ThemeHelper.getThemeIcon(activity, R.attr.ic_about))
                .setTitle(R.string.alert_barcdoe_info)
                .setView(item)
                .setPositiveButton(R.string.alert_dialog_ok, (dialog, whichButton) -> {
                })
                .create();
    }
}
