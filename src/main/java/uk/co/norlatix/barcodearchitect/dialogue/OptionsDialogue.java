/*
 * Presents a list of choices for an export or share action and forwards the picked index to the
 * hosting activity. newInstance stores the title, icon, option labels, row id and action code.
 * onCreateDialog reads them back and builds one ExportOrShareAction with a third argument of 0. On
 * a tap it overwrites that object's option with the tapped position before calling
 * BaseActivity.onExportOrShareDialogClick.
 */
package uk.co.norlatix.barcodearchitect.dialogue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import uk.co.norlatix.barcodearchitect.activity.BaseActivity;
import uk.co.norlatix.barcodearchitect.activity.ExportOrShareAction;

public class OptionsDialogue extends DialogFragment {

    public static OptionsDialogue newInstance(String title, int ico, String[] options, int id, int action) {
        OptionsDialogue dialog = new OptionsDialogue();

        Bundle args = new Bundle();
        args.putInt("ico", ico);
        args.putInt("action", action);
        args.putInt("id", id);
        args.putString("title", title);
        args.putStringArray("options", options);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FragmentActivity activity = requireActivity();
        final Bundle bundle = getArguments();
        // A missing bundle falls back to the title "Options", an empty item list, icon 0 and zero
        // for id and action. The dialog still opens but offers nothing to pick.
        final String _title = bundle != null ? bundle.getString("title") : "Options";
        final String[] _options = bundle != null ? bundle.getStringArray("options") : new String[0];
        final int _ico = bundle != null ? bundle.getInt("ico") : 0;
        final int action = bundle != null ? bundle.getInt("action") : 0;
        final int _id = bundle != null ? bundle.getInt("id") : 0;

        // The same object is captured by the click handler, so every tap reuses it with only the
        // option field changed.
        final ExportOrShareAction data = new ExportOrShareAction(_id, action, 0);

        return new AlertDialog.Builder(activity)
                .setIcon(_ico)
                .setTitle(_title)
                .setItems(_options, (dialog, option) -> {
                    // The 'option' argument contains the index position of the selected item
                    data.option = option;
                    ((BaseActivity) activity).onExportOrShareDialogClick(data);
                }).create();
    }
}
