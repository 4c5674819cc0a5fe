/*
 * Holds one row of the barcodes table as public fields, and its string constants are the column
 * names the database class uses both to build the table and to read it back. A record is filled
 * either from a Cursor positioned on a row, through populate, or from JSON. The JSON keys are the
 * same column names that toJSON writes, so toJSON and fromJSON round-trip every field.
 * preferredLastChangeDate picks one of the three timestamps according to a settings value.
 */
package uk.co.norlatix.barcodearchitect.database;

import android.database.Cursor;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.norlatix.barcodearchitect.Settings;

/**
 * unified class object for each row in the database
 *
 */
public class BarcodeRecord {
    public static final String FIELD_CREATED_DATE = "created_date";
    public static final String FIELD_LAST_USED = "last_used";

    /**
     * Row-id column; "_id" is the name Android's cursor adapters look for.
     */
    public static final String KEY_ROW_ID = "_id";

    // Database fields
    public static final String DATABASE_TABLE = "barcodes";
    public static final String FIELD_DESC1 = "description";
    public static final String FIELD_DESC2 = "code_data";
    public static final String FIELD_BARCODE = "barcode";
    public static final String FIELD_CODE_TYPE = "code_type";
    public static final String FIELD_TEXT_COLOR = "text_color";
    public static final String FIELD_BG_COLOR = "bg_color";
    public static final String FIELD_TEXT_POS = "text_pos";
    public static final String FIELD_DESC_TYPE = "desc_type";
    public static final String FIELD_LAST_CHANGE = "last_change";

    public static final int NO_DATA = 0;
    public int rowID = 0;
    public String description1 = "";
    public String description2 = "";
    public String barcode = "";
    public int code_type;
    public int text_color, bg_color;
    public int text_pos;
    /**
     * The three timestamps are milliseconds since the epoch and default to the moment the object
     * is built, so a record that is never populated still carries plausible dates.
     */
    public long last_change = System.currentTimeMillis();
    public int desc_type;
    public long created_date= System.currentTimeMillis();
    public long last_used = System.currentTimeMillis();

    /**
     * Starts from the defaults and then overwrites them from the cursor's current row; if the
     * guard in populate rejects the cursor, the defaults remain, for example rowID 0 and empty
     * strings.
     */
    public BarcodeRecord(Cursor cursor)
    {
        this();
        populate(cursor);
    }

    public BarcodeRecord()
    {
        super();
    }

    public void populate(Cursor cursor)
    {
        // The cursor must be open and on a row; a null cursor, or one that has run past its last
        // row, leaves every field unchanged.
        if(null != cursor
                && !cursor.isClosed()
                && !cursor.isAfterLast())
        {
            // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent, so
            // the cursor's projection must include all twelve columns, as both queries in the
            // database class do.
            rowID = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_ROW_ID));
            description1 = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_DESC1));
            description2 = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_DESC2));
            barcode = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_BARCODE));
            code_type = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_CODE_TYPE));
            text_color = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_TEXT_COLOR));
            bg_color = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_BG_COLOR));
            text_pos = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_TEXT_POS));
            desc_type = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_DESC_TYPE));
            last_change = cursor.getLong(cursor.getColumnIndexOrThrow(FIELD_LAST_CHANGE));
            created_date = cursor.getLong(cursor.getColumnIndexOrThrow(FIELD_CREATED_DATE));
            last_used = cursor.getLong(cursor.getColumnIndexOrThrow(FIELD_LAST_USED));
        }
    }

    /**
     * which date field is chosen depends on the preferences value
     * @return the value of the date field selected in the user settings.
     */
    public long preferredLastChangeDate()
    {
        // The setting is compared with the column-name constants; for example "created_date"
        // returns created_date, while "last_used" or any unrecognised value returns last_used.
        switch(Settings.getInstance().getDateField())
        {
            case FIELD_CREATED_DATE:
                return created_date;
            case FIELD_LAST_CHANGE:
                return last_change;
            case FIELD_LAST_USED:
            default:
                return last_used;

        }
    }

    @Override
    public String toString()
    {
        // Renders the record as its JSON text, or as Object's default form when toJSON returned
        // null.
        JSONObject json = toJSON();
        if(null != json)
        {
            return json.toString();
        }
        return super.toString();
    }

    /**
     * Writes each field under its column-name key, which is exactly the set of keys fromJSON
     * requires; a JSONException is logged and turns into a null result.
     */
    public JSONObject toJSON()
    {
        JSONObject json;

        try
        {
            json = new JSONObject();

            // Row ID
            json.put(KEY_ROW_ID, rowID);

            // Description
            json.put(FIELD_DESC1, description1);

            // Code Data
            json.put(FIELD_DESC2, description2);

            // Barcode
            json.put(FIELD_BARCODE, barcode);

            // Code Type
            json.put(FIELD_CODE_TYPE, code_type);

            // Text Color
            json.put(FIELD_TEXT_COLOR, text_color);

            // Background Color
            json.put(FIELD_BG_COLOR, bg_color);

            // Text Position
            json.put(FIELD_TEXT_POS, text_pos);

            // Description Type
            json.put(FIELD_DESC_TYPE, desc_type);

            // Text Position
            json.put(FIELD_TEXT_POS, text_pos);

            // Created Date
            json.put(FIELD_CREATED_DATE, created_date);

            // Last Change
            json.put(FIELD_LAST_CHANGE, last_change);

            // Last Used
            json.put(FIELD_LAST_USED, last_used);

            return json;
        }
        catch(JSONException json_ex)
        {
            Log.e("BarcodeRecord#toString", json_ex.toString());
        }
        return null;
    }

    /**
     * Each getInt, getString or getLong throws JSONException when its key is missing or its value
     * can't be converted, so the object must carry all twelve keys; nothing partial is returned.
     */
    public static BarcodeRecord fromJSON(JSONObject json_object) throws JSONException
    {
        BarcodeRecord data = new BarcodeRecord();

        // Row ID
        data.rowID = json_object.getInt(KEY_ROW_ID);

        // Description
        data.description1 = json_object.getString(FIELD_DESC1);

        // Code Data
        data.description2 = json_object.getString(FIELD_DESC2);

        // Barcode
        data.barcode = json_object.getString(FIELD_BARCODE);

        // Code Type
        data.code_type = json_object.getInt(FIELD_CODE_TYPE);

        // Text Color
        data.text_color = json_object.getInt(FIELD_TEXT_COLOR);

        // Background Color
        data.bg_color = json_object.getInt(FIELD_BG_COLOR);

        // Text Position
        data.text_pos = json_object.getInt(FIELD_TEXT_POS);

        // Description Type
        data.desc_type = json_object.getInt(FIELD_DESC_TYPE);

        // Text Position
        data.text_pos = json_object.getInt(FIELD_TEXT_POS);

        // Created Date
        data.created_date = json_object.getLong(FIELD_CREATED_DATE);

        // Last Change
        data.last_change = json_object.getLong(FIELD_LAST_CHANGE);

        // Last Used
        data.last_used = json_object.getLong(FIELD_LAST_USED);

        return data;

    }

    /**
     * Parse errors and missing keys are swallowed here and reported only as a null return, which
     * callers must check.
     */
    public static BarcodeRecord fromJSON(String json_string)
    {
        try
        {
            return fromJSON(new JSONObject(json_string));
        }
        catch(JSONException json_ex)
        {
            return null;
        }
    }

}
