/*
 * Opens the delete list activity with a search filter and returns no result.
 */
package uk.co.norlatix.barcodearchitect.contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import uk.co.norlatix.barcodearchitect.activity.BarcodeDeleteListActivity;

public class BarcodeListDeleteContract extends ActivityResultContract<String, Void> {

    /**
     * Public extra key for the filter text, shared with the receiving side.
     */
    public static final String SEARCH_QUERY = "BCA_SEARCH_TEXT";

    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, @Nullable String input) {
        //start up delete list activity
        Intent intent = new Intent(context, BarcodeDeleteListActivity.class);
        //set search filter
        intent.putExtra(SEARCH_QUERY, input);
        // A null input is still stored, so the extra key is present with a null value.
        return intent;
    }

    @Override
    public Void parseResult(int resultCode, @Nullable Intent intent) {
        //always null theres is no state
        return null;
    }
}
