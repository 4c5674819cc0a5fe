/*
 * Asks a yes/no question and reports the answer to the hosting activity. newInstance stores the
 * title, message, icon resource, row id and an action code in the arguments, and onCreateDialog
 * reads them back. Both buttons call BaseActivity.doConfirmDialogClick with the same id and
 * action, passing true for yes and false for no. The host must be a BaseActivity, as each button
 * handler casts to it.
 */
package uk.co.norlatix.barcodearchitect.dialogue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import uk.co.norlatix.barcodearchitect.HelperMethods;
import uk.co.norlatix.barcodearchitect.R;
import uk.co.norlatix.barcodearchitect.activity.BaseActivity;

public class ConfirmDialogFragment extends DialogFragment {

    public static ConfirmDialogFragment newInstance(String title, String msg, int ico, int _id, int action) {
        ConfirmDialogFragment frag = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putInt("_id", _id);
        args.putInt("action", action);
        args.putInt("ico", ico);
        args.putString("msg", msg);
        args.putString("title", title);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle bundle = requireArguments();
        final String _title = bundle.getString("title");
        final String _msg = bundle.getString("msg");
        final int _ico = bundle.getInt("ico");
        final int _action = bundle.getInt("action");
        // The row id is read through HelperMethods.getRowId from the same bundle that newInstance
        // filled, not by a direct getInt call like the other values.
        final int _id = HelperMethods.getRowId(bundle);
        final FragmentActivity activity = requireActivity();

        return new AlertDialog.Builder(activity)
                .setIcon(_ico)
                .setTitle(_title)
                .setMessage(_msg)
                .setPositiveButton(R.string.alert_dialog_yes, (dialog, whichButton) -> ((BaseActivity) activity).doConfirmDialogClick(_id, _action, true))
                .setNegativeButton(R.string.alert_dialog_no, (dialog, whichButton) -> ((BaseActivity) activity).doConfirmDialogClick(_id, _action, false))
                .create();
    }
}
