/*
 * Holds the app's user preferences as one lazily created instance, copying values from the default
 * SharedPreferences into fields so that getters return cached values without touching storage.
 * Until load or reload runs with a Context, each getter returns its field's initial value. reload
 * reads every key once, turning list-style string preferences into ints through PrefStringToInt.
 * load skips that work once a reload has succeeded. Some getters derive a value instead of
 * returning a field: a sort date column, a typeface and style from one font code, and a file name
 * suffix.
 */
package uk.co.norlatix.barcodearchitect;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;

import androidx.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Settings {

	private static final String PREF_DRAWBEARERBAR = "itfdrawbearerbar";

	private static final String PREF_ENFORCE_ITF14 = "itfenforceitf14";
	private static final String PREF_MSI_CHECKDIGIT = "msicheckdigit";
	private static final String PREF_SHOW_QUIET_MARKER = "showquietmarker";
	private static final String PREF_EXPORT_POSTFIX = "exportpostfix";
	private static final String PREF_FILE_QUALITY = "filequality";
	private static final String PREF_ITFUNEVENCHAR = "itfunevencharpadding";
	private static final String PREF_FILE_TYPE = "filetype";
	private static final String PREF_LANDSCAPE = "landscape";
	private static final String PREF_QUIET_ZONE = "use_quietzone";
	private static final String PREF_LIST_ACTION = "listaction";
	private static final String PREF_SHOW_ACTION_TEXT = "showactiontext";
	private static final String PREF_EXPORT_SIZE = "barcodesize";
	private static final String PREF_USE_COLOR_PICKER = "usecolorpicker";
	private static final String PREF_LIST_SORT_ORDER = "listsortorder";
	private static final String PREF_DESC_FONT = "descriptionfont";
	private static final String PREF_SHOW_DESC2 = "showdescription2";
	private static final String PREF_DELETE_DUPLICATE_IMAGES = "delete_duplicate_images";
	private static final String PREF_FORMTHEME = "formtheme";
	/**
	 * These initial values are what the getters return before any load, and they are also passed
	 * as the fallbacks in reload, so a missing key keeps the current value.
	 */
	private int mPrefFileQuality = 0;
	private String mPrefFileType = "PNG";
	private boolean mPrefLandscapeMode = true;
	private boolean mPrefQuietZone = true;
	private String mPrefListAction = "Edit";
	private boolean mPrefShowActionBarText = false;
	private int mPrefExportSize = 7;
	private int mPrefUseColorPicker = 0;
	private int mPrefListSortOrder = 0;
	private int mPrefDescriptionFont = 0;
	private boolean mPrefShowDesc2 = false;
	private int mPrefMSICheckDigit = 0;
	private boolean mPrefShowQuietMarker = true;
	private int mPrefExportPostfix = 0;
	private boolean mPrefITFEnforceITF14 = false;
	private boolean mPrefITFDrawBearerBar = true;
	private boolean mDeleteDuplicateImages = false;
	private int mPrefITFUnevenCharPadding = 0;
	private int mPrefFormTheme = 0;
	private static final String PREF_SHOW_GALLERY_TOAST_MESSAGE = "show_gallery_toast_message";
	private boolean mPrefShowGalleryToastMessage = true;

	private Settings() {
	}

	/**
	 * INSTANCE is built the first time getInstance touches SettingsHolder, and Java class
	 * initialization makes that creation happen once, even across threads.
	 */
	private static class SettingsHolder {
		private static final Settings INSTANCE = new Settings();
	}

	public static Settings getInstance() {
		return SettingsHolder.INSTANCE;
	}

	/**
	 * List preferences are stored as strings, so this parses them. A missing key yields
	 * defaultValue through its string form. A non-numeric value, or a key stored as another type
	 * (getString throws ClassCastException), falls back to defaultValue. For example, "12" gives
	 * 12, and "abc" with a default of 7 gives 7.
	 */
	private int PrefStringToInt(SharedPreferences sp, String pref, int defaultValue) {
		int intvaluetoreturn = defaultValue;
		try {
			String strtempprefvalue = sp.getString(pref, "" + defaultValue);
			intvaluetoreturn = Integer.parseInt(strtempprefvalue);
		} catch (Exception ex) {
			intvaluetoreturn = defaultValue;
		}
		return intvaluetoreturn;
	}

    public String getUnitIdentifier() {
        return "pt";
    }

    /**
     * Set only when reload completes without an exception; load checks it to avoid reading storage
     * again.
     */
    private boolean mLoaded = false;

	public void reload(Context context) {
		try {
			// Writes the defaults declared in R.xml.settings for keys never set, with readAgain
			// false, so the reads below see the XML defaults rather than the field fallbacks.
			PreferenceManager.setDefaultValues(context, R.xml.settings, false);

			SharedPreferences mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

			mPrefFileQuality = PrefStringToInt(mSharedPrefs, PREF_FILE_QUALITY, mPrefFileQuality);

			// Unlike the other reads, the fallback here is the literal "PNG" rather than the
			// current field, so a missing key resets the type to PNG.
			mPrefFileType = mSharedPrefs.getString(PREF_FILE_TYPE, "PNG");

			mPrefLandscapeMode = mSharedPrefs.getBoolean(PREF_LANDSCAPE, mPrefLandscapeMode);

			mPrefQuietZone = mSharedPrefs.getBoolean(PREF_QUIET_ZONE, mPrefQuietZone);

			mPrefListAction = mSharedPrefs.getString(PREF_LIST_ACTION, mPrefListAction);

			mPrefShowActionBarText = mSharedPrefs.getBoolean(PREF_SHOW_ACTION_TEXT, mPrefShowActionBarText);

			mPrefExportSize = PrefStringToInt(mSharedPrefs, PREF_EXPORT_SIZE, mPrefExportSize);

			mPrefUseColorPicker = PrefStringToInt(mSharedPrefs, PREF_USE_COLOR_PICKER, mPrefUseColorPicker);

			mPrefListSortOrder = PrefStringToInt(mSharedPrefs, PREF_LIST_SORT_ORDER, mPrefListSortOrder);

			mPrefDescriptionFont = PrefStringToInt(mSharedPrefs, PREF_DESC_FONT, mPrefDescriptionFont);

			mPrefMSICheckDigit = PrefStringToInt(mSharedPrefs, PREF_MSI_CHECKDIGIT, mPrefMSICheckDigit);

			mPrefShowDesc2 = mSharedPrefs.getBoolean(PREF_SHOW_DESC2, mPrefShowDesc2);

			mPrefShowQuietMarker = mSharedPrefs.getBoolean(PREF_SHOW_QUIET_MARKER, mPrefShowQuietMarker);

			mPrefExportPostfix = PrefStringToInt(mSharedPrefs, PREF_EXPORT_POSTFIX, mPrefExportPostfix);

			mPrefITFEnforceITF14 = mSharedPrefs.getBoolean(PREF_ENFORCE_ITF14, mPrefITFEnforceITF14);

			mPrefITFUnevenCharPadding = PrefStringToInt(mSharedPrefs, PREF_ITFUNEVENCHAR, mPrefITFUnevenCharPadding);

			mPrefITFDrawBearerBar = mSharedPrefs.getBoolean(PREF_DRAWBEARERBAR, mPrefITFDrawBearerBar);

			mDeleteDuplicateImages = mSharedPrefs.getBoolean(PREF_DELETE_DUPLICATE_IMAGES, mDeleteDuplicateImages);

			mPrefFormTheme = PrefStringToInt(mSharedPrefs, PREF_FORMTHEME, mPrefFormTheme);

			mPrefShowGalleryToastMessage = mSharedPrefs.getBoolean(PREF_SHOW_GALLERY_TOAST_MESSAGE, mPrefShowGalleryToastMessage);

			mLoaded = true;
		} catch (Exception e) {
			mLoaded = false;
			e.printStackTrace();
		}
	}

	public int getFileQuality() {
		return mPrefFileQuality;
	}

	public String getFileType() {
		return mPrefFileType;
	}

	public String getListAction() {
		return mPrefListAction;
	}

	public boolean getShowQuietMarker() {
		return mPrefShowQuietMarker;
	}

	public boolean getLandscapeMode() {
		return mPrefLandscapeMode;
	}

	public boolean getQuietZone() {
		return mPrefQuietZone;
	}

	public boolean getShowActionBarText() {
		return mPrefShowActionBarText;
	}

	public int getMSICheckDigit() {
		return mPrefMSICheckDigit;
	}

	public int getExportSize() {
		return mPrefExportSize;
	}

	/**
	 * Calls reload only while no reload has succeeded, so after a preference change load alone
	 * keeps the old cached values.
	 */
	public void load(Context context) {
		if (!mLoaded)
			reload(context);
	}

	public int getUseColorPicker() {
		return mPrefUseColorPicker;
	}

	public int getListSortOrder() {
		return mPrefListSortOrder;
	}

	public boolean getITFEnforceITF14() {
		return mPrefITFEnforceITF14;
	}

	public boolean getITFDrawBearerBar() {
		return mPrefITFDrawBearerBar;
	}

	public int getITFUnevenCharPadding() {
		return mPrefITFUnevenCharPadding;
	}

	public boolean getDeleteDuplicateImagesWhenExporting() {
		return mDeleteDuplicateImages;
	}

	/**
	 * Maps the sort order code to a date column name: 4 or 5 give created_date, 6 or 7 give
	 * last_change, and any other code, 0 included, keeps last_used.
	 */
	public String getDateField() {
		String dtfield = "last_used";
		switch (mPrefListSortOrder) {
			case 4:
			case 5:
				dtfield = "created_date";
				break;
			case 6:
			case 7:
				dtfield = "last_change";
				break;
		}
		return dtfield;
	}

	/**
	 * The font code packs face and style together: 1–4 are serif, 5–8 sans serif, 9–12 default,
	 * and anything else, 0 included, is monospace. getDescriptionFontStyle reads the position
	 * within each group of four, so code 6 gives sans serif bold.
	 */
	public Typeface getDescriptionFont() {
		Typeface selectedValue;
		switch (mPrefDescriptionFont) {
			case 9:
			case 10:
			case 11:
			case 12:
				selectedValue = Typeface.DEFAULT;
				break;

			case 1:
			case 2:
			case 3:
			case 4:
				selectedValue = Typeface.SERIF;
				break;

			case 5:
			case 6:
			case 7:
			case 8:
				selectedValue = Typeface.SANS_SERIF;
				break;
			default:
				selectedValue = Typeface.MONOSPACE;
		}
		return selectedValue;
	}

	/**
	 * Within each group of four codes, the first is normal, the second bold, the third italic and
	 * the fourth bold italic. For example, 9 is normal and 12 is bold italic; codes outside 1–12
	 * stay normal.
	 */
	public int getDescriptionFontStyle() {
		int fontStyle = Typeface.NORMAL;
		switch (mPrefDescriptionFont) {
			case 2:
			case 6:
			case 10:
				fontStyle = Typeface.BOLD;
				break;

			case 4:
			case 8:
			case 12:
				fontStyle = Typeface.BOLD_ITALIC;
				break;

			case 3:
			case 7:
			case 11:
				fontStyle = Typeface.ITALIC;
				break;
		}
		return fontStyle;
	}

	public boolean getShowDesc2() {
		return mPrefShowDesc2;
	}

	/**
	 * Builds a suffix for exported file names from the postfix code. 0 gives an empty string, 1 a
	 * dash plus the current date as yyyy-MM-dd, 2 adds -HHmmss to that, and 3 gives "-export".
	 * Unknown codes and any exception during formatting return the empty string.
	 */
	public String getExportPostfix() {
		String exportFileNamePostfix = "";

		try {
			switch (mPrefExportPostfix) {
				case 0:
					break;
				case 1:
					Calendar c = Calendar.getInstance();
					// Locale.US keeps the digits Latin whatever the device language, so file names
					// stay the same form.
					SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
					exportFileNamePostfix = "-" + sdfdate.format(c.getTime());
					break;
				case 2:
					Calendar cdate = Calendar.getInstance();
					SimpleDateFormat sdfdatetime = new SimpleDateFormat("yyyy-MM-dd-HHmmss", Locale.US);
					exportFileNamePostfix = "-" + sdfdatetime.format(cdate.getTime());
					break;
				case 3:
					exportFileNamePostfix = "-export";
					break;
				default:
					break;
			}
		} catch (Exception e) {

		}

		return exportFileNamePostfix;
	}

	public int getFormTheme() {
		return mPrefFormTheme;
	}

	public boolean getShowGalleryToastMessage() {
		return mPrefShowGalleryToastMessage;
	}
}
