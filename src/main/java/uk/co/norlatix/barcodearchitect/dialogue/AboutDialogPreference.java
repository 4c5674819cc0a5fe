/*
 * Builds the about box as a dialog fragment. newInstance creates it with an empty argument bundle.
 * onCreateDialog inflates the about layout, fills in the installed package's version name and adds
 * the device's API level to the label's existing text. It then wraps the view in an alert dialog
 * whose OK button does nothing beyond the default dismissal.
 */
package uk.co.norlatix.barcodearchitect.dialogue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import uk.co.norlatix.barcodearchitect.R;

public class AboutDialogPreference extends DialogFragment {

    public static AboutDialogPreference newInstance() {
        AboutDialogPreference frag = new AboutDialogPreference();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = requireActivity();
        final LayoutInflater inflater = activity.getLayoutInflater();
        final View item = inflater.inflate(R.layout.about, activity.findViewById(R.id.bci_layout_root));

        // A failure while reading package info or finding either label is only logged, so the
        // dialog still opens with whatever text the layout already holds.
        try {

            // update the version text
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            String version = "Version " + pInfo.versionName;
            TextView lblVersion = item.findViewById(R.id.app_version);
            lblVersion.setText(version);

            // update the api
            TextView androidApi = item.findViewById(R.id.androidApiLbl);
            // This appends rather than replaces, so the label's layout text stays as a prefix: on
            // an API 30 device a label reading "X" becomes "X 30".
            String androidApiVersion = androidApi.getText() + " " + Build.VERSION.SDK_INT;
            androidApi.setText(androidApiVersion);

        } catch (Exception error) {
            Log.d("Error", "About box version error");
        }

        return new AlertDialog.Builder(activity)
                .setView(item)
                .setPositiveButton(R.string.alert_dialog_ok, (dialog, whichButton) -> {
                })
                .create();
    }
}
