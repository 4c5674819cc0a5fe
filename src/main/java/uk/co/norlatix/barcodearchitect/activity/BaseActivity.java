/*
 * Shared base for the app's screens: it loads settings and applies the theme, opens one database
 * helper for the activity's life, and offers helpers for dialogs, toasts, the full-screen view and
 * the settings screen. Export, share and copy of a single barcode all take one path: share, export
 * or copy checks the id, doExportOrShare takes the size option from settings or shows a size
 * dialog, and onExportOrShareDialogClick validates the request and hands it to
 * ExportSingleBarcode. The last request is kept so that a granted storage permission can run it
 * again. Subclasses override the hooks for dialog results and closing screens.
 */
package uk.co.norlatix.barcodearchitect.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Selection;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import uk.co.norlatix.barcodearchitect.PermissionsHelper;
import uk.co.norlatix.barcodearchitect.R;
import uk.co.norlatix.barcodearchitect.Settings;
import uk.co.norlatix.barcodearchitect.ThemeHelper;
import uk.co.norlatix.barcodearchitect.contract.BarcodeBatchData;
import uk.co.norlatix.barcodearchitect.contract.BarcodeContractArgs;
import uk.co.norlatix.barcodearchitect.contract.ChangeSettingsContract;
import uk.co.norlatix.barcodearchitect.contract.FullScreenBarcodeContract;
import uk.co.norlatix.barcodearchitect.database.DataBaseAccess;
import uk.co.norlatix.barcodearchitect.dataexport.ExportSingleBarcode;
import uk.co.norlatix.barcodearchitect.dialogue.ConfirmDialogFragment;
import uk.co.norlatix.barcodearchitect.dialogue.DescriptionDialogFragment;
import uk.co.norlatix.barcodearchitect.dialogue.InfoDialogFragment;
import uk.co.norlatix.barcodearchitect.dialogue.OptionsDialogue;

@SuppressWarnings({"WeakerAccess", "UnusedDeclaration"})
public abstract class BaseActivity extends AppCompatActivity {

    // Menu and action ids; SHARE_ID, EXPORT_ID and COPY_CLIP_ID are also the only action codes
    // that ExportOrShareAction.isValid accepts.
    final static int CLOSE_ID = 12;
    final static int BAR_INFO_ID = 13;
    final static int SLIDESHOW_ID = 15;
    final static int CLOUD_ID = 20;
    final static int BATCH_SAVE_ID = 18;
    final static int EXPORT_LIST_ID = 16;
    final static int SHARE_LIST_ID = 17;
    final static int DELETE_LIST = 14;
    final static int SEARCH_ID = 19;

    public static final String CUSTOM_INTENT = "BCA_CUSTOM_INTENT";
    final static int CREATE_ID = 1;
    final static int DELETE_ID = 2;
    final static int EDIT_ID = 3;
    final static int EDIT_DESCRIPTION_ID = 4;
    final static int DISCARD_ID = 11;
    final static int SAVE_ID = 10;
    public final static int SHARE_ID = 5;
    public final static int EXPORT_ID = 7;
    final static int FULLSCREEN_ID = 6;
    public final static int COPY_CLIP_ID = 8;
    final static int SETTINGS_ID = 9;

    // Opened in onCreate and closed in onDestroy, so it can be used only between those two calls.
    DataBaseAccess mDbHelper;
    // When false, onCreate skips applying the activity theme; it has to be set before onCreate
    // runs to have any effect.
    boolean mCanChangeTheme = true;
    private ActivityResultLauncher<BarcodeContractArgs> fullScreenBarcodeLauncher;
    private ActivityResultLauncher<Void> changeSettingsLauncher;
    // Last export, share or copy request passed to onExportOrShareDialogClick, run again after a
    // storage permission is granted; null until the first request.
    private ExportOrShareAction mExportOrShareAction=null;

    private void doSetTheme() {
        if (mCanChangeTheme) {
            ThemeHelper.setActivityTheme(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Settings are loaded and the theme is set before super.onCreate, so the theme is in place
        // before any view is created.
        Settings.getInstance().load(this);
        doSetTheme();
        super.onCreate(savedInstanceState);
        mDbHelper = new DataBaseAccess(this);
        mDbHelper.open();
        // Result launchers have to be registered while the activity is being created; their
        // callbacks lead to the onCloseFullScreen and onCloseSettingsScreen hooks.
        fullScreenBarcodeLauncher = registerForActivityResult(new FullScreenBarcodeContract(), (arg) -> onCloseFullScreen());
        changeSettingsLauncher = registerForActivityResult(new ChangeSettingsContract(),(arg) -> onCloseSettingsScreen());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDbHelper.close();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The storage permission request of a single export
        if (requestCode == PermissionsHelper.REQUEST_STORAGE_EXPORT_SINGLE) {
            if (PermissionsHelper.checkPermissionResult(grantResults)) {
                // Runs the stored request again; if no request has been made yet, the null check
                // in onExportOrShareDialogClick makes this do nothing.
                onExportOrShareDialogClick(mExportOrShareAction);
            } else {
                popMessage(R.string.permission_denied_storage_msg);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    void editDescription(int barcodeId) {
        String barcodeDescription = mDbHelper.fetchDescription(barcodeId);
        DialogFragment newFragment = DescriptionDialogFragment.newInstance(barcodeId, barcodeDescription, false);
        newFragment.show(getSupportFragmentManager(), "dialog");
    }

    public void doDescriptionDialogClick(int whichButton, int barcodeId, String description, boolean updateTitle, boolean confirmation) {
        // Nothing is stored unless the dialog was confirmed. The title changes only when
        // updateTitle is set and the description is not blank.
        if (!confirmation) return;
        mDbHelper.updateDescription(barcodeId, description);
        if (updateTitle && description.trim().length() > 0) {
            setTitle(description);
        }
    }

    void confirmDialog(String title, String msg, int iconId, int barcodeId, int action) {
        DialogFragment newFragment = ConfirmDialogFragment.newInstance(title, msg, iconId, barcodeId, action);
        newFragment.show(getSupportFragmentManager(), "dialog");
    }

    // Does nothing in this class, so a confirmation has no effect unless a subclass overrides this
    // method.
    @SuppressWarnings("UnusedParameters")
    public void doConfirmDialogClick(int barcodeId, int action, boolean confirmation) {

    }

    protected void viewFullscreen(BarcodeContractArgs barcodeArgs) {
        fullScreenBarcodeLauncher.launch(barcodeArgs);
        // The hint toast is shown right after the launch, and only when the gallery message
        // setting is on.
        if (Settings.getInstance().getShowGalleryToastMessage()) {
            popMessage(R.string.gallery_action, Toast.LENGTH_SHORT);
        }
    }

    protected void viewFullscreen(int barcodeId, boolean runSlideShow) {
        // An empty table shows a message instead of opening the full-screen view, whatever
        // barcodeId is passed.
        if (mDbHelper.getRecordCount() == 0) {
            popMessage(R.string.msg_nothing_to_display);
            return;
        }
        BarcodeContractArgs barcodeContractArgs = new BarcodeContractArgs(barcodeId, runSlideShow);
        viewFullscreen(barcodeContractArgs);
    }

    @SuppressWarnings("EmptyMethod")
    protected void onCloseFullScreen() {

    }

    protected void showSettingsScreen() {
        changeSettingsLauncher.launch(null);
    }

    protected void onCloseSettingsScreen() {
        // Reloads settings so that changes made on the settings screen take effect in this
        // activity.
        Settings.getInstance().reload(this);
    }

    void setResultAndClose() {
        setResult(RESULT_OK);
        finish();
    }

    void popMessage(int stringId, int duration) {
        popMessage(getResources().getString(stringId), duration);
    }

    void popMessage(int stringId) {
        // The id-only form always uses a long toast.
        popMessage(stringId, Toast.LENGTH_LONG);
    }

    void popMessage(String msg, int dur) {
        Toast.makeText(this, msg, dur).show();
    }

    void share(int barcodeID) {
        // share, export and copy each reject ids of 0 or less with their own message before
        // reaching doExportOrShare.
        if (barcodeID <= 0) {
            popMessage(R.string.msg_nothing_to_share);
        } else {
            doExportOrShare(barcodeID, SHARE_ID);
        }
    }

    void export(int barcodeID) {
        if (barcodeID <= 0) {
            popMessage(R.string.msg_nothing_to_export);
        } else {
            doExportOrShare(barcodeID, EXPORT_ID);
        }
    }

    void copy(int barcodeID) {
        if (barcodeID <= 0) {
            popMessage(R.string.msg_nothing_to_copy);
        } else {
            doExportOrShare(barcodeID, COPY_CLIP_ID);
        }
    }

    private void doExportOrShare(int barcodeID, int action) {
        if (barcodeID > 0) {
            int exportSize = Settings.getInstance().getExportSize();
            // An export size of 7 makes the user choose, and the dialog lists every entry of
            // barcodeSizeE except the last. Any other stored size is used directly as the option,
            // e.g. size 2 becomes ExportOrShareAction(barcodeID, action, 2).
            if (exportSize == 7) {
                String[] items = getResources().getStringArray(R.array.barcodeSizeE);
                String[] itemsSub = new String[items.length - 1];
                System.arraycopy(items, 0, itemsSub, 0, items.length - 1);
                DialogFragment newFragment = OptionsDialogue.newInstance(getResources().getString(R.string.size_dialog),
                        ThemeHelper.getThemeIcon(this, R.attr.ic_fullscreen), itemsSub, barcodeID, action);
                newFragment.show(getSupportFragmentManager(), "dialog");
            } else {
                onExportOrShareDialogClick(new ExportOrShareAction(barcodeID,action,exportSize));
            }
        } else {
            // Reached only when this is called with an id of 0 or less, which the three callers
            // already filter out.
            popMessage(R.string.msg_nothing_found);
        }
    }

    public void onExportOrShareDialogClick(ExportOrShareAction exportOrShareAction) {
        if (exportOrShareAction ==  null){
            return;
        }
        // Requests with an unknown action or an option outside 0 to 5 are dropped without a
        // message.
        if(!exportOrShareAction.isValid()){
            return;
        }
        if ((exportOrShareAction.action == EXPORT_ID)&&(exportOrShareAction.option == 4)) {
            popMessage(R.string.msg_saving);
        }
        // Stored before exporting so that onRequestPermissionsResult can run the same request
        // again once storage permission is granted.
        mExportOrShareAction = exportOrShareAction;
        int messageId = new ExportSingleBarcode().exportBarcode(this, mDbHelper, exportOrShareAction);
        // A positive result is a string resource id to show; 0 or less shows nothing.
        if(messageId>0){
            popMessage(messageId);
        }

    }

    // Broadcasts the widget update action with the changed row id in the "rowId" extra. The
    // package is set so that the broadcast reaches the widget receivers declared in the manifest.
    void updateWidgets(int rowId) {
        final Intent intent = new Intent();
        intent.setAction("uk.co.norlatix.barcodearchitect.WIDGET_UPDATE");
        intent.setPackage(getPackageName());
        intent.putExtra("rowId", rowId);
        sendBroadcast(intent);
    }

    protected String getShareString() {
        String barcodeToShare = BarcodeBatchData.getData(true);
        // Returns null for both a missing and an empty batch string, so callers need to test only
        // for null.
        if (barcodeToShare != null && barcodeToShare.length() > 0) {
            return barcodeToShare;
        } else {
            return null;
        }
    }

    void showBarcodeInfoBox() {
        DialogFragment newFragment = InfoDialogFragment.newInstance();
        newFragment.show(getSupportFragmentManager(), "dialog");
    }

    void setBarcodeTitle(String description, String barcodeText) {
        // A non-blank description wins over the barcode text. If both are blank, the current title
        // is left unchanged.
        if(description!=null && description.trim().length()>0) {
            setTitle(description);
        }else if(barcodeText!=null && barcodeText.trim().length()>0) {
            setTitle(barcodeText);
        }
    }

    void setMenuItem(MenuItem m, int icon, boolean canExpand) {
        // With canExpand false only the icon is set and the item's show-as-action mode stays as it
        // was; otherwise the item shows if there is room, together with its text when the action
        // bar text setting is on.
        m.setIcon(icon);
        if (canExpand) {
            m.setShowAsAction(Settings.getInstance().getShowActionBarText() ? MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT : MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    protected void setTextViewText(EditText editText, String Text) {
        editText.setText(Text);
        // Sets the text and then moves the cursor to its end, e.g. "1234" leaves the cursor at
        // position 4.
        Selection.setSelection(editText.getText(), editText.length());
    }
}
