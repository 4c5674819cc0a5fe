package uk.co.norlatix.barcodearchitect.barcodepager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import uk.co.norlatix.barcodearchitect.HelperMethods;
import uk.co.norlatix.barcodearchitect.R;
import uk.co.norlatix.barcodearchitect.Settings;
import uk.co.norlatix.barcodearchitect.barcode.Barcode;
import uk.co.norlatix.barcodearchitect.database.BarcodeRecord;
import uk.co.norlatix.barcodearchitect.database.DataBaseAccess;
import uk.co.norlatix.barcodearchitect.view.BarcodeSurfaceView;

/**
 * this fragment is used as a tab view in the barcode pager
 * its display is refreshed by its onResume
 */
public class BarcodePagerTabFragment extends Fragment {

    private BarcodeRecord barcode = null;

    private View mView;

    /**
     * A null barcode gives a fragment with no arguments, so onCreateView falls back to id 0. The
     * cached record lets onCreateView skip the database fetch when its id matches.
     */
    public static BarcodePagerTabFragment newInstance(BarcodeRecord barcode) {
        BarcodePagerTabFragment pane = new BarcodePagerTabFragment();
        //sanity
        if (barcode != null) {
            Bundle args = new Bundle();
            args.putInt("_id", barcode.rowID);
            //pre parse cached
            pane.setBarcode(barcode);
            pane.setArguments(args);
        }
        return pane;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //inflate and get
        mView = inflater.inflate(R.layout.barcode_fullscreen, container, false);
        //get id default to 0 empty barcode
        int id = HelperMethods.getRowId(savedInstanceState);
        // Saved state takes priority; a saved id that is not positive falls back to the fragment
        // arguments.
        if (id <= 0) {
            id = HelperMethods.getRowId(getArguments());
        }
        // Any id still not positive becomes 0.
        if (id <= 0) {
            id = 0;
        }

        //check for same
        if (barcode == null || barcode.rowID != id) {
            //get data
            DataBaseAccess db = new DataBaseAccess(getContext());
            db.open();
            // The database is closed in the finally block even if the settings load or the fetch
            // throws.
            try {
                //get settings too
                Settings.getInstance().load(getContext());
                //try and fetch
                barcode = db.fetchDataByID(id);
            } finally {
                db.close();
            }
        }

        // This draws nothing if the fetch left the barcode null.
        updateDisplay();

        return mView;
    }

    /**
     * Rebuilds the encoded barcode on every call. It is skipped until both the record and the
     * inflated view exist.
     */
    private void updateDisplay() {
        //sanity
        if (barcode != null && mView != null) {
            Barcode encodedBarcode = Barcode.build(barcode, false);
            //get parent layout
            LinearLayout layout = mView.findViewById(R.id.fullscreen_layout);
            if (layout != null) {
                layout.setBackgroundColor(encodedBarcode.getBackgroundColor());
            }
            //paint
            BarcodeSurfaceView surfaceView = mView.findViewById(R.id.inc_fullscreen_ref);
            if (surfaceView != null) {
                //this paints the object directly on to the barcode surface
                surfaceView.setBarcode(encodedBarcode);
                surfaceView.paintBarcode();
                //register for the context menu
                registerForContextMenu(surfaceView);
            }
        }
    }

    /**
     * Repaints on every resume, not only when the view is created.
     */
    @Override
    public void onResume() {
        super.onResume();
        //update too in case of changes
        updateDisplay();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //save id
        outState.putInt("_id", getBarcodeID());
    }

    /**
     * Gives 0 with no record held, the same value onCreateView falls back to when restoring.
     */
    public int getBarcodeID() {
        if (barcode == null) {
            return 0;
        } else {
            return barcode.rowID;
        }
    }

    private void setBarcode(BarcodeRecord barcode) {
        this.barcode = barcode;
    }


}
