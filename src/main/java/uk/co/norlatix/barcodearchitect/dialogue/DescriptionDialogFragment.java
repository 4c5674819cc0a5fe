/*
 * Lets the user edit a single-line description for a row and returns the result to the hosting
 * activity. newInstance packs the row id, the current description and an update-title flag.
 * onCreateDialog builds an EditText prefilled with that description inside a cancelable alert
 * dialog. Save calls BaseActivity.doDescriptionDialogClick with the edited text and the stored
 * flag. Cancel calls it with an empty string and both flags false, so the host can tell the two
 * apart by the last argument.
 */
package uk.co.norlatix.barcodearchitect.dialogue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import uk.co.norlatix.barcodearchitect.HelperMethods;
import uk.co.norlatix.barcodearchitect.R;
import uk.co.norlatix.barcodearchitect.activity.BaseActivity;

public class DescriptionDialogFragment extends DialogFragment {

    public static DescriptionDialogFragment newInstance(int _id, String description, boolean updateTitle) {
        DescriptionDialogFragment frag = new DescriptionDialogFragment();
        Bundle args = new Bundle();
        args.putInt("_id", _id);
        args.putString("description", description);
        args.putBoolean("update_title", updateTitle);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle bundle = getArguments();
        final int _id = HelperMethods.getRowId(bundle);
        // Unlike the confirm dialog, this one tolerates a missing bundle, falling back to no title
        // update and an empty description.
        final boolean _updateTitle = bundle != null && bundle.getBoolean("update_title");
        final String _description = bundle == null ? "" : bundle.getString("description");
        final FragmentActivity activity = requireActivity();

        final EditText editText = new EditText(activity);
        editText.setSingleLine(true);
        editText.setMaxLines(1);
        editText.setText(_description);

        return new AlertDialog.Builder(activity)
                .setMessage(R.string.edit_description_msg)
                .setCancelable(true)
                .setView(editText)
                .setPositiveButton(R.string.alert_dialog_save, (dialog, whichButton) -> ((BaseActivity) activity).doDescriptionDialogClick(whichButton, _id, editText.getText().toString(), _updateTitle, true))
                .setNegativeButton(R.string.alert_dialog_cancel, (dialog, whichButton) -> ((BaseActivity) activity).doDescriptionDialogClick(whichButton, _id, "", false, false))
                .create();
    }
}
