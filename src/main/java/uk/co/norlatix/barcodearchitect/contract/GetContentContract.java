package uk.co.norlatix.barcodearchitect.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * replication of the activity for contents
 */
public class GetContentContract extends ActivityResultContract<FileContentArgs, Uri> {

    /**
     * args must not be null. Its root type becomes the intent type, and any extra types go in
     * EXTRA_MIME_TYPES.
     */
    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, @NonNull FileContentArgs args) {
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        //filter on files that can be opened
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        //keep the picker out of the history stack
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        //try and only allow local items
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        //set type override the action
        intent.setType(args.rootMimeType);
        // An empty list leaves only the root type filter.
        if (args.extraMimeTypes.size() > 0) {
            //try if we can!
            intent.putExtra(Intent.EXTRA_MIME_TYPES, args.extraMimeTypes.toArray(new String[]{}));
        }
        //return intent
        return intent;
    }

    /**
     * Gives null when the result is not OK or no intent came back. Otherwise it gives the picked
     * URI, which can itself be null.
     */
    @Override
    public Uri parseResult(int resultCode, @Nullable Intent intent) {
        //sanity
        Uri result = null;
        //look for result
        if (resultCode == Activity.RESULT_OK) {
            //must be intent
            if (intent != null) {
                //raw result intent
                result = intent.getData();
            }
        }
        //return
        return result;
    }
}
