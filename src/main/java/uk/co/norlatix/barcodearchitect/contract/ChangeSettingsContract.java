/*
 * Opens the settings screen with no input; the result is always null, so the callback only signals
 * that the screen has returned.
 */
package uk.co.norlatix.barcodearchitect.contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import uk.co.norlatix.barcodearchitect.activity.SettingsActivity;

public class ChangeSettingsContract extends ActivityResultContract<Void, Void> {

    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, Void aVoid) {
        return new Intent(context, SettingsActivity.class);
    }

    /**
     * The result code is ignored, so cancel and success look the same.
     */
    @Override
    public Void parseResult(int resultCode, @Nullable Intent intent) {
        //always null theres is no state
        return null;
    }
}
