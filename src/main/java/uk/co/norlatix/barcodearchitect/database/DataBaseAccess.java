/*
 * Wraps the app's SQLite database, which holds one barcodes table whose columns are the
 * BarcodeRecord constants. open must run before any other method, since it builds the helper and
 * the writable handle that every query and write goes through; close releases it. Inserts and
 * updates stamp date columns with the current time in milliseconds. fetchAllData returns a live
 * Cursor, sorted by a setting and optionally filtered, which the caller reads and closes.
 * fetchDataByID and fetchDescription each read one row and close their own cursors. updateData
 * compares new values with the stored row to decide whether the change date moves.
 */
package uk.co.norlatix.barcodearchitect.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import uk.co.norlatix.barcodearchitect.Settings;

/**
 * the main database access class for the application
 */
public class DataBaseAccess
{
	private static final String DATABASE_NAME = "barcodearchitect";
    /**
     * SQLiteOpenHelper compares this number with the version stored in the database file and calls
     * onUpgrade when the file is older. Any schema change therefore needs a raise here and a
     * matching branch there.
     */
    private static final int DATABASE_VERSION = 7;

    private DatabaseHelper mDbHelper;

    private SQLiteDatabase mDb;

    /**
     * The date columns are declared datetime, but every write stores a millisecond count from
     * System.currentTimeMillis. SQLite's numeric affinity keeps these as integers, which is why
     * BarcodeRecord reads them with getLong.
     */
    private static final String DATABASE_CREATE = "create table " +
                                                    BarcodeRecord.DATABASE_TABLE + " (" +
                                                    BarcodeRecord.KEY_ROW_ID + " integer primary key autoincrement, " +
                                                    BarcodeRecord.FIELD_DESC1 + " text, " +
                                                    BarcodeRecord.FIELD_DESC2 + " text, " +
                                                    BarcodeRecord.FIELD_BARCODE + " text, " +
                                                    BarcodeRecord.FIELD_CODE_TYPE + " integer, " +
                                                    BarcodeRecord.FIELD_TEXT_COLOR + " integer, " +
                                                    BarcodeRecord.FIELD_BG_COLOR + " integer, " +
                                                    BarcodeRecord.FIELD_TEXT_POS + " integer, " +
                                                    BarcodeRecord.FIELD_DESC_TYPE + " integer, " +
                                                    BarcodeRecord.FIELD_LAST_CHANGE + " datetime, " +
                                                    BarcodeRecord.FIELD_CREATED_DATE + " datetime, " +
                                                    BarcodeRecord.FIELD_LAST_USED + " datetime);";

    /**
     * Used only by open, which builds the helper from it.
     */
    private final Context mCtx;

    /**
     * SQLiteOpenHelper runs onCreate the first time the database file is opened and onUpgrade when
     * the stored version is below DATABASE_VERSION; both happen inside getWritableDatabase in
     * open.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper
    {

        DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {

            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Anything older than 6 is rebuilt from scratch at the current schema, so every stored
            // barcode is lost; there is no step-by-step migration for those versions.
            if(oldVersion < 6)
            {
                Log.w("DataBaseAccess", "Upgrading database from version " + oldVersion + " to " + newVersion
                        + ", which will destroy all old data");
                db.execSQL("DROP TABLE IF EXISTS " + BarcodeRecord.DATABASE_TABLE);
                onCreate(db);
            }
            else if(oldVersion == 6)
            {
                // Version 6 -> 7: add new columns for extra date stamps
                Log.w("DataBaseAccess", "Upgrading database from version " + oldVersion + " to " + newVersion);
                // The columns must exist before the UPDATE statements below can fill them. Rows
                // created under version 6 then get created and last-used dates equal to their last
                // change instead of NULL.
                db.execSQL("ALTER TABLE " + BarcodeRecord.DATABASE_TABLE + " ADD COLUMN " + BarcodeRecord.FIELD_CREATED_DATE + " datetime;");
                db.execSQL("ALTER TABLE " + BarcodeRecord.DATABASE_TABLE + "  ADD COLUMN " + BarcodeRecord.FIELD_LAST_USED + " datetime;");
                db.execSQL("UPDATE " + BarcodeRecord.DATABASE_TABLE + " SET " + BarcodeRecord.FIELD_CREATED_DATE + "=" + BarcodeRecord.FIELD_LAST_CHANGE + ";");
                db.execSQL("UPDATE " + BarcodeRecord.DATABASE_TABLE + " SET " + BarcodeRecord.FIELD_LAST_USED + "=" + BarcodeRecord.FIELD_LAST_CHANGE + ";");
            }
        }
    }

    /**
     * Constructor.
     * @param ctx the Context within which to work
     */
    public DataBaseAccess(Context ctx)
    {
        mCtx = ctx;
    }

    /**
     * Open the barcodes database. If it cannot be opened, try to create a
     * new instance of the database. If it cannot be created, throw an exception to
     * signal the failure.
     *
     * @throws SQLException if the database could be neither opened or created
     */
    public void open() throws SQLException
    {
        // A new helper is built on every call. getWritableDatabase creates or upgrades the file as
        // needed and throws an SQLiteException, a subclass of SQLException, when it can't.
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
    }

    /**
     * Close the barcodes database
     */
    public void close()
    {
    	// Requires open to have run first, because mDbHelper is only assigned there.
    	mDbHelper.close();
    }

    /**
     * Add a barcode to the database
     * @param barcodeData the BarcodeRecord to add to the database
     * @return the rowID of the new record
     */
    public int addData(BarcodeRecord barcodeData)
    {
        // Only the content fields are passed on: the record's rowID and timestamps are ignored,
        // because the table assigns a new id and the insert stamps all three dates with the
        // current time.
        return addData(barcodeData.description1,
                       barcodeData.description2,
                       barcodeData.barcode,
                       barcodeData.code_type,
                       barcodeData.text_color,
                       barcodeData.bg_color,
                       barcodeData.text_pos,
                       barcodeData.desc_type);
    }

    /**
     * alternative form of addData that takes each of the data fields
     * separately rather than as a record object.
     * @return the rowID of the new record
     */
    public int addData(String desc1,
                        String desc2,
                        String barcode,
                        int    code_type,
                        int    text_color,
                        int    bg_color,
                        int    text_pos,
                        int    desc_type)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(BarcodeRecord.FIELD_DESC1,       desc1);
        initialValues.put(BarcodeRecord.FIELD_DESC2,       desc2);
        initialValues.put(BarcodeRecord.FIELD_BARCODE,     barcode);
        initialValues.put(BarcodeRecord.FIELD_CODE_TYPE,   code_type);
        initialValues.put(BarcodeRecord.FIELD_TEXT_COLOR,  text_color);
        initialValues.put(BarcodeRecord.FIELD_BG_COLOR,    bg_color);
        initialValues.put(BarcodeRecord.FIELD_TEXT_POS,    text_pos);
        initialValues.put(BarcodeRecord.FIELD_DESC_TYPE,   desc_type);
        initialValues.put(BarcodeRecord.FIELD_LAST_CHANGE, System.currentTimeMillis());
        initialValues.put(BarcodeRecord.FIELD_CREATED_DATE, System.currentTimeMillis());
        initialValues.put(BarcodeRecord.FIELD_LAST_USED, System.currentTimeMillis());

        // insert returns the new row id, or -1 when the row could not be written; that -1 is
        // returned unchanged after narrowing to int.
        long newRowId = mDb.insert(BarcodeRecord.DATABASE_TABLE, null, initialValues);
        Log.w(this.getClass().getName(), "Added row from DB");
        return Long.valueOf(newRowId).intValue();
    }


    /**
     * Delete a row from the barcode database
     * @param rowID the row to be deleted
     * @return a boolean value indicating the success or failure of the deletion
     */
    public boolean deleteData(int rowID)
    {
        // delete reports how many rows matched; a rowID with no row, such as 0 for a record never
        // saved, gives false.
        return mDb.delete(BarcodeRecord.DATABASE_TABLE, BarcodeRecord.KEY_ROW_ID + "=" + rowID, null) != 0;
    }

    /**
     * Return a Cursor over the list of barcodes in the database
     *
     * @param query optional filter text matched against description, code data and barcode
     * @return Cursor over the set of matching records in the database
     */
    public Cursor fetchAllData(String query)
    {
        String sortOrder;
        // Option values 1 to 7 pick a fixed ordering. Any other value, including 0, uses the
        // default branch: most recently used first, then by the two descriptions and the barcode.
        // Columns without ASC or DESC sort ascending.
        int order_option = Settings.getInstance().getListSortOrder();
        switch(order_option)
        {
            case 1:
                sortOrder = BarcodeRecord.FIELD_BARCODE+","
                        + BarcodeRecord.FIELD_DESC1+","
                        + BarcodeRecord.FIELD_DESC2;
                break;

            case 2:
                sortOrder = BarcodeRecord.FIELD_DESC1+","
                             + BarcodeRecord.FIELD_DESC2+","
                             + BarcodeRecord.FIELD_BARCODE;
                break;

            case 3:
                sortOrder = BarcodeRecord.FIELD_DESC2+","
                        + BarcodeRecord.FIELD_DESC1+","
                        + BarcodeRecord.FIELD_BARCODE;
                break;

            case 4:
                sortOrder = BarcodeRecord.KEY_ROW_ID + " ASC";
                break;

            case 5:
                sortOrder = BarcodeRecord.KEY_ROW_ID + " DESC";
                break;

            case 6:
                sortOrder = BarcodeRecord.FIELD_LAST_CHANGE + " ASC";
                break;

            case 7:
                sortOrder = BarcodeRecord.FIELD_LAST_CHANGE + " DESC";
                break;

            default:
                sortOrder = BarcodeRecord.FIELD_LAST_USED + " DESC,"
                        + BarcodeRecord.FIELD_DESC1+","
                        + BarcodeRecord.FIELD_DESC2+","
                        + BarcodeRecord.FIELD_BARCODE;
                break;

        }

        // filter on any of the text fields when a search term is given
        String selection;
        String[] selectionArgs;
        // A null or empty query returns every row. For a query of "abc", each of the three
        // placeholders is bound to "%abc%", so a row matches when any of the three text columns
        // contains "abc". SQLite's LIKE ignores case for ASCII letters, and any % or _ in the
        // query acts as a wildcard.
        if(query != null && !query.equals(""))
        {
            selectionArgs = new String[]{"%" + query + "%", "%" + query + "%", "%" + query + "%"};
            selection = BarcodeRecord.FIELD_DESC1 + " like ? OR "
                    + BarcodeRecord.FIELD_DESC2 + " like ? OR "
                    + BarcodeRecord.FIELD_BARCODE + " like ? ";
        }
        else
        {
            selection = null;
            selectionArgs = null;
        }

        // The projection lists all twelve columns so that BarcodeRecord can be built from any row
        // of the returned cursor; the cursor is left open and belongs to the caller.
        return mDb.query(BarcodeRecord.DATABASE_TABLE,
                            new String[]{BarcodeRecord.KEY_ROW_ID,
                                            BarcodeRecord.FIELD_DESC1,
                                            BarcodeRecord.FIELD_DESC2,
                                            BarcodeRecord.FIELD_BARCODE,
                                            BarcodeRecord.FIELD_CODE_TYPE,
                                            BarcodeRecord.FIELD_TEXT_COLOR,
                                            BarcodeRecord.FIELD_BG_COLOR,
                                            BarcodeRecord.FIELD_TEXT_POS,
                                            BarcodeRecord.FIELD_DESC_TYPE,
                                            BarcodeRecord.FIELD_LAST_CHANGE,
                                            BarcodeRecord.FIELD_CREATED_DATE,
                                            BarcodeRecord.FIELD_LAST_USED},
                            selection,
                            selectionArgs,
                            null,
                            null,sortOrder );
    }

    /**
     * Return the record that matches the given rowID
     *
     * @param rowID
     * @return a BarcodeRecord if the record has been found, null otherwise.
     * @throws SQLException if the record could not be retrieved
     */
    public BarcodeRecord fetchDataByID(int rowID) throws SQLException
    {
        // Reads the row with fetchData and copies it into a new BarcodeRecord, so the caller gets
        // a detached object and no open cursor.
        BarcodeRecord record;
        Cursor mCursor = fetchData(rowID);
        record = null;
        // On an empty result, moveToFirst in fetchData leaves the cursor after the last row, so no
        // record is built, the cursor is closed and null is returned.
        if( null != mCursor && !mCursor.isAfterLast())
        {
            // The finally block closes the cursor even when populate throws, for example on a
            // missing column.
            try
            {
                record = new BarcodeRecord(mCursor);
            }
            finally
            {
                if(!mCursor.isClosed())
                {
                    mCursor.close();
                }
            }
        }
        else if (null != mCursor)
        {
            mCursor.close();
        }
        return record;
    }

    private Cursor fetchData(int rowID) throws SQLException
    {
        // The where clause matches on the primary key, so at most one row comes back.
        Cursor mCursor =
                mDb.query(true, BarcodeRecord.DATABASE_TABLE,
                        new String[]{BarcodeRecord.KEY_ROW_ID,
                                BarcodeRecord.FIELD_DESC1,
                                BarcodeRecord.FIELD_DESC2,
                                BarcodeRecord.FIELD_BARCODE,
                                BarcodeRecord.FIELD_CODE_TYPE,
                                BarcodeRecord.FIELD_TEXT_COLOR,
                                BarcodeRecord.FIELD_BG_COLOR,
                                BarcodeRecord.FIELD_TEXT_POS,
                                BarcodeRecord.FIELD_DESC_TYPE,
                                BarcodeRecord.FIELD_LAST_CHANGE,
                                BarcodeRecord.FIELD_CREATED_DATE,
                                BarcodeRecord.FIELD_LAST_USED},
						BarcodeRecord.KEY_ROW_ID + "=" + rowID, null,
				null, null, null, null);
        if (mCursor != null) {
            // A fresh cursor sits before its first row; moving it here is what lets fetchDataByID
            // test isAfterLast to detect an empty result.
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * update the barcode info
     * @param record update based on BarcodeRecord argument
     */
    public void updateData(BarcodeRecord record)
    {
        updateData(record.rowID,
                   record.description1,
                   record.description2,
                   record.barcode,
                   record.code_type,
                   record.text_color,
                   record.bg_color,
                   record.text_pos,
                   record.desc_type);


    }

    /**
     * Reads the stored row first and compares every content field; only when all of them match
     * does last_change keep its old value, while last_used is refreshed on every call. desc1,
     * desc2 and barcode must be non-null when the row exists, since equals is called on them. If
     * no row has this id, dateNeedsUpdate stays true and the final update changes no rows.
     */
    public void updateData(int rowID,
                    String desc1,
                    String desc2,
                    String barcode,
                    int    code_type,
                    int    text_color,
                    int    bg_color,
                    int    text_pos,
                    int    desc_type)
    {
        BarcodeRecord existingRecord = fetchDataByID(rowID);
        boolean dateNeedsUpdate = true;
        if((null != existingRecord)
                && desc1.equals(existingRecord.description1)
                && desc2.equals(existingRecord.description2)
                && barcode.equals(existingRecord.barcode)
                && (code_type == existingRecord.code_type)
                && (text_color == existingRecord.text_color)
                && (bg_color == existingRecord.bg_color)
                && (text_pos == existingRecord.text_pos)
                && (desc_type == existingRecord.desc_type)
                )
        {
            // nothing changed, keep the change date.
            dateNeedsUpdate = false;
        }
        ContentValues args = new ContentValues();
        args.put(BarcodeRecord.FIELD_DESC1,       desc1);
        args.put(BarcodeRecord.FIELD_DESC2,       desc2);
        args.put(BarcodeRecord.FIELD_BARCODE,     barcode);
        args.put(BarcodeRecord.FIELD_CODE_TYPE,   code_type);
        args.put(BarcodeRecord.FIELD_TEXT_COLOR,  text_color);
        args.put(BarcodeRecord.FIELD_BG_COLOR,    bg_color);
        args.put(BarcodeRecord.FIELD_TEXT_POS,    text_pos);
        args.put(BarcodeRecord.FIELD_DESC_TYPE,   desc_type);

        if(dateNeedsUpdate)
        {
            args.put(BarcodeRecord.FIELD_LAST_CHANGE, System.currentTimeMillis());
        }
        // created_date is never part of the update, so it keeps the value set at insert.
        args.put(BarcodeRecord.FIELD_LAST_USED, System.currentTimeMillis());

        mDb.update(BarcodeRecord.DATABASE_TABLE, args, BarcodeRecord.KEY_ROW_ID + "=" + rowID, null);
    }



    /**
     * Trims the new description and stamps both last_change and last_used without comparing
     * against the stored text, so even an unchanged description counts as a change. description
     * must be non-null.
     */
    public void updateDescription(int rowID, String description)
    {
        ContentValues args = new ContentValues();
        args.put(BarcodeRecord.FIELD_DESC1, description.trim());
        args.put(BarcodeRecord.FIELD_LAST_CHANGE, System.currentTimeMillis());
        args.put(BarcodeRecord.FIELD_LAST_USED, System.currentTimeMillis());

        mDb.update(BarcodeRecord.DATABASE_TABLE, args, BarcodeRecord.KEY_ROW_ID + "=" + rowID, null);
    }

    public String fetchDescription(int rowID)
    {
        // Reads only the description column of the row with this id; the fallback when there is no
        // result is the empty string returned at the end.
        Cursor mCursor =
                mDb.query(true, BarcodeRecord.DATABASE_TABLE,
                        new String[]{BarcodeRecord.FIELD_DESC1},
                        BarcodeRecord.KEY_ROW_ID + "=" + rowID,
                        null,
                        null, null, null, null);
        if(null != mCursor && !mCursor.isAfterLast())
        {
            try
            {
                // The cursor starts before its first row, so it has to be moved before getString;
                // the finally block closes it before the method returns.
                mCursor.moveToFirst();
                return mCursor.getString(mCursor.getColumnIndexOrThrow(BarcodeRecord.FIELD_DESC1));
            }
            finally
            {
                mCursor.close();
            }
        }
        // Reached only when the query returns no cursor or the cursor is already past its last
        // row, which is then closed here.
        if (null != mCursor) mCursor.close();
        return "";
    }

    /**
     * @return the total number of records in the barcode table.
     */
    public long getRecordCount()
    {
        // Counts every row in the table, with no search filter applied.
        return DatabaseUtils.queryNumEntries(mDb, BarcodeRecord.DATABASE_TABLE);
    }



}
