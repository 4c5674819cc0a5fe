package uk.co.norlatix.barcodearchitect.activity;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import uk.co.norlatix.barcodearchitect.R;
import uk.co.norlatix.barcodearchitect.Settings;

/**
 * Adapter class used for binding data to the barcode list view.
 *
 */
class BarcodeCursorAdapter extends CursorAdapter {

    private final BarcodeCursorAdapterEvent mBCAEvent;
    private DateFormat dateFormat;
    private DateFormat timeFormat;
    private final LayoutInflater mInflater;
    private final Calendar yesterday;
    private final Calendar today;
    private final boolean mShowCheckBoxes;

    /**
     * Creates the adapter for the Barcode ListView
     *
     * @param event           callback used to get the checked state of each row
     * @param context         app context
     * @param c               Cursor to query for details
     * @param show_checkboxes whether the row check boxes are shown
     */
    BarcodeCursorAdapter(BarcodeCursorAdapterEvent event, Context context, Cursor c, boolean show_checkboxes) {
        // Auto requery is off; the caller must supply a new cursor for the list to change.
        super(context, c, false);

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // If the default formats can't be built, fixed US patterns are used, and the date pattern
        // then includes the time.
        try {
            timeFormat = DateFormat.getTimeInstance();
            dateFormat = DateFormat.getDateInstance();
        } catch(IllegalArgumentException ex) {
            // fall back to fixed date/datetime formats
            dateFormat = new SimpleDateFormat("dd-MM-yy HH:mm", Locale.US);
            timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
        }

        // Today and yesterday are fixed when the adapter is built, so an adapter kept past
        // midnight labels rows against the old day.
        yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);

        today = Calendar.getInstance();

        mShowCheckBoxes = show_checkboxes;

        mBCAEvent = event;
    }

    /**
     * Load a layout for each list row
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(R.layout.main_list_row, parent, false);
    }

    /**
     * Load data into each layout instance.
     * @param view    layout for the row view
     * @param context app context
     * @param details table used to get each field
     */
    @Override
    public void bindView(View view, Context context, Cursor details) {
        // The row view takes the record's _id as its view id.
        int id = details.getInt(details.getColumnIndexOrThrow("_id"));
        view.setId(id);

        TextView barcode_description = view.findViewById(R.id.bc_description);
        TextView barcode_description2 = view.findViewById(R.id.bc_description2);
        TextView barcode_value = view.findViewById(R.id.bc_barcode);
        TextView barcode_date = view.findViewById(R.id.bc_date);

        CheckBox chk = view.findViewById(R.id.rowcheckBox);
        String description2 = "";

        if(chk != null) {
            if(mShowCheckBoxes) {
                chk.setVisibility(View.VISIBLE);
                // The box only shows state, which comes from the callback; any exception there
                // leaves the row unchecked.
                chk.setClickable(false);

                try {
                    chk.setChecked(mBCAEvent.onGetCheckedStateEvent(id));
                } catch (Exception ex) {
                    chk.setChecked(false);
                }
            } else {
                chk.setVisibility(View.GONE);
            }
        }

        String description1 = details.getString(details.getColumnIndexOrThrow("description"));
        boolean showDesc2 = Settings.getInstance().getShowDesc2();
        if(showDesc2) {
            // code_data is only read when the setting is on; otherwise the second line stays empty
            // and is hidden below.
            description2 = details.getString(details.getColumnIndexOrThrow("code_data"));
        }
        String barcodeValue = details.getString(details.getColumnIndexOrThrow("barcode"));

        // The date column is chosen by Settings and read as milliseconds for Date.
        long ticks = details.getLong(details.getColumnIndexOrThrow(Settings.getInstance().getDateField()));

        // A blank description shows the barcode value instead.
        if(description1 == null || description1.trim().length() == 0) { description1 = barcodeValue;	}
        if(description2 == null) { description2 = "";	}

        // Format the date / time string
        String display_date = "";

        // Check to see if the barcode was created today or yesterday
        Date dt = new Date(ticks);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dt);

        try {
            // Year and day of year are both compared, so 31 Dec against 1 Jan still counts as
            // yesterday.
            if (today.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)) {
                display_date = context.getResources().getString(R.string.today) + " " + timeFormat.format(dt);
            } else if (yesterday.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) && yesterday.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)) {
                display_date = context.getResources().getString(R.string.yesterday) + " " + timeFormat.format(dt);
            } else {
                display_date = dateFormat.format(dt);
            }
        } catch(IllegalArgumentException ex) {
            // if for some reason you cannot get the format using getTimeInstance or getDateInstance the format could force a crash
        }

        barcode_description.setText(description1);
        barcode_value.setText(barcodeValue);
        barcode_date.setText(display_date);
        barcode_description2.setText(description2);

        // Blank second lines are removed from the layout rather than shown empty.
        if(description2.trim().length() == 0) {
            barcode_description2.setVisibility(View.GONE);
        } else {
            barcode_description2.setVisibility(View.VISIBLE);
        }
    }
}
