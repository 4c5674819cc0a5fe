package uk.co.norlatix.barcodearchitect.barcode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import uk.co.norlatix.barcodearchitect.CanvasWrapper;
import uk.co.norlatix.barcodearchitect.SVGBuilder;
import uk.co.norlatix.barcodearchitect.Settings;
import uk.co.norlatix.barcodearchitect.barcode.BarcodeLogic.BarcodeType;
import uk.co.norlatix.barcodearchitect.database.BarcodeRecord;

/**
 * Holds one barcode's text and display options; drawing and all per-type rules are delegated to
 * mBarcodeLogic, which always matches the current type.
 */
public class Barcode {
	private String mBarcode;   // String of the barcode itself
	
	private int mBarColor; // Bar color: Black or White and if set to the same as Bg color it will flip one of them.
	
	private boolean mDrawText; // Draw real string from mBarcode in BottomSpace
	
	private int mBackGroundColor; // Background color: Black or White and if set to the same as Fg color it will flip one of them.

	private boolean mCalcCheckDigit;  // Calculate check digit for barcode (set before setting barcode)

	private boolean mQuietZone; // If true set the Extended Quiet zone (a few px in from edges that will not be drawn)
	
	private int mDescriptionType;  // Type of description box to draw
	private String mDescription;  // Description to set in Desc box, normally the Name of the barcode
	private String mDescription2;  // Description 2 to set in Desc box, normally user generated
	
	private boolean mEnforceLandscape;  // Force Barcode to landscape (applies to drawing left to right)
	
	private String mLastChangeDate;  // Last Change Date in readable format from DB
	
	private BarcodeLogic mBarcodeLogic;

    public Barcode() {
    	mBarcode = "";
    	mBarColor = Color.BLACK;
    	mDrawText = true;
    	mBackGroundColor = Color.WHITE;
    	mCalcCheckDigit = false;
    	mQuietZone = true;
    	mDescriptionType = 0;
    	mDescription = "";
    	mDescription2 = "";
    	mLastChangeDate = "";
    	
    	init();
    }

	private void init() {
		mBarcodeLogic = BarcodeLogicFactory.build(BarcodeType.Automatic);
	}

	public void setBarcode(String barcode) {
		if (barcode == null || barcode.equals("")) {
			mBarcode = "";
			return;
		}
		// The type's constraints are applied before any check-digit test, so the digit is worked
		// out on the adjusted text.
		String barCheck = mBarcodeLogic.enforceConstraints(barcode);
		if (mCalcCheckDigit && ! mBarcodeLogic.validBarcode(barCheck, true)) {
			// check failed, let's see if adding a check digit would help
			int digit = mBarcodeLogic.calcCheckDigit(barCheck);
			String withDigit = barCheck + digit;
			// A negative digit means the type could not calculate one; then, or if the appended
			// digit still fails validation, the text is kept without it.
			if (digit >= 0 && mBarcodeLogic.validBarcode(withDigit, true)) {
				mBarcode = withDigit;
			} else {
				// no don't use check digit either (revert to non check digit)
				mBarcode = barCheck;
			}
		} else {
			mBarcode = barCheck;
		}
	}

	public void paint(Bitmap bitmap) {
		paint(bitmap, new SVGBuilder(), CanvasWrapper.OutputType.Canvas);
	}

	public void paint(Canvas canvas) {
		mBarcodeLogic.paint(canvas, this, new SVGBuilder(), CanvasWrapper.OutputType.Canvas);
	}
	public boolean paint(Bitmap bitmap, SVGBuilder builder, CanvasWrapper.OutputType type) {
		return mBarcodeLogic.paint(bitmap, this, builder, type);
	}

    public void setBarcodeType(BarcodeType type) {
    	if (type != getBarcodeType()) {
    		// Clearing mBarcode first and passing the old text back through setBarcode makes it
    		// pass the new type's constraints and check-digit rules.
    		String oldCode = mBarcode;
    		mBarcode = "";
    		mBarcodeLogic = BarcodeLogicFactory.build(type);
    		setBarcode(oldCode);
    	}
    }

	/**
	 * Only 0 draws the text; every other value turns it off, and getBarCodeTextPos then reports 1.
	 */
	public void setBarCodeTextPos(int pos) {
		mDrawText = (pos == 0);
	}

    public void setBackgroundColor(int color) {
    	mBackGroundColor = color;
    	colorCheck();
    }

    public void setBarColor(int color) {
    	mBarColor = color;
    	colorCheck();
    }
    
    private void colorCheck() {
    	if (mBarcode == null) { // just in case... 
    		return;
    	}
    	// When the two colours match, the bar colour is the one changed, never the background:
    	// black unless it is already black, otherwise white.
    	if (mBackGroundColor == mBarColor) {
    		//force flip of one of them
    		if (mBarColor != Color.BLACK) {
    			mBarColor = Color.BLACK;
    		} else {
    			mBarColor = Color.WHITE;
    		}
    	}
    }
   
    public String getBarcode() {
    	if (mBarcode == null) {
    		mBarcode = "";
    	}
    	return mBarcode;
    }
    
	public int getBackgroundColor(){
		return mBackGroundColor;
	}
	
	public int getBarColor(){
		return mBarColor;
	}

	public boolean isValidChar(char c) {
		return mBarcodeLogic.isValidChar(c);
	}

	public void setExtendedQuietZone(boolean set) {
		mQuietZone = set;
	}

	public void setEnforceLandscape(boolean set) {
		mEnforceLandscape = set;
	}

	public boolean getEnforceLandscape() {
		return mEnforceLandscape;
	}

	public void setDescriptionType(int type) {
		mDescriptionType = type;
	}

	public int getDescriptionType() {
		return mDescriptionType;
	}

	public void setDescription(String description) {
		if (description == null || description.equals("")) {
			mDescription = "";
		} else {
			mDescription = description;
		}
	}
	public void setDescription2(String description) {
		if (description == null || description.equals("")) {
			mDescription2 = "";
		} else {
			mDescription2 = description;
		}
	}

	/** Note: if no barcode already set, then it will be calculated for the next barcode set with {@link #setBarcode} */
	public void setCalcCheckDigit(boolean calcCheckDigit) {
		if (mCalcCheckDigit != calcCheckDigit) {
			mCalcCheckDigit = calcCheckDigit;
			// Only switching the option on re-runs setBarcode; switching it off leaves any digit
			// already appended in place.
			if (calcCheckDigit && mBarcode.length() > 0) {
				setBarcode(mBarcode); // refresh to reupdate checkdigit value
			}
		}
	}

	public boolean getQuietZone() {
		return mQuietZone;
	}

	public String getDescription() {  if(mDescription == null) mDescription = ""; return mDescription; }
	public String getDescription2() {  if(mDescription2 == null) mDescription2 = ""; return mDescription2; }

	public boolean getDrawText() {
		return mDrawText;
	}

    public static Barcode build(BarcodeRecord record, boolean calcCheckDigit)
    {
    	Barcode codeHolder = new Barcode();
    	codeHolder.populate(record, calcCheckDigit);
    	return codeHolder;
    }
    
	public void populate(BarcodeRecord record, boolean calcCheckDigit)
	{
		if (record == null) return;
		try {
			Date d = new Date(record.preferredLastChangeDate());
			DateFormat df, tf;
			// If the locale formats throw IllegalArgumentException, fixed day-month-year and
			// 24-hour patterns are used instead; if formatting still fails, the date is left
			// empty.
			try {
				df = DateFormat.getDateInstance(DateFormat.LONG);
				tf = DateFormat.getTimeInstance();
			} catch (IllegalArgumentException e) {
				df = new SimpleDateFormat("dd-MM-yy", Locale.US);
				tf = new SimpleDateFormat("HH:mm", Locale.US);
			}
			mLastChangeDate = df.format(d) + " " + tf.format(d);
		} catch (IllegalArgumentException e) {
			mLastChangeDate = "";
		}
		// The type must be set before the text so the right logic's constraints apply. Background
		// is set before bar colour so any clash flips the bar colour.
		setBarcodeType(BarcodeLogic.typeIDtoBarcodeType(record.code_type));
		setBarcode(record.barcode);
		setBarCodeTextPos(record.text_pos);
		setBackgroundColor(record.bg_color);
		setBarColor(record.text_color);
		setDescription(record.description1);
		setDescription2(record.description2);
		setDescriptionType(record.desc_type);
		
		boolean quietZone = Settings.getInstance().getQuietZone();
		boolean landscape = Settings.getInstance().getLandscapeMode();
		// Runs after setBarcode, so a digit can be appended by the refresh when the option turns
		// on.
		setCalcCheckDigit(calcCheckDigit);
		setEnforceLandscape(landscape);
		setExtendedQuietZone(quietZone);
	}

	public String getSymbol() {
		if(mBarcodeLogic != null) {
			return mBarcodeLogic.getSymbol(this);
		}
    	return "";
	}
	
	private BarcodeLogic.BarcodeType getBarcodeType() {
		if(mBarcodeLogic != null) {
			return mBarcodeLogic.getBarcodeType();
		}
		return BarcodeType.Automatic;
	}
	public int getBarCodeTextPos() {
		return (mDrawText ? 0 : 1 );
	}
	/**
	 * Maps a free-text type name to the numeric IDs used by typeIDtoBarcodeType. Order matters:
	 * "EAN" anywhere wins, and "UPC" with an "A" is taken as UPC-A before "E" is tested.
	 */
	public static int findType(String s, int defaultType) {

		int type;
		
		// A fixed English locale keeps upper-casing independent of the device locale.
		s = s.trim().toUpperCase(new Locale("en"));
		if (s.contains("EAN")) {
			type = 0;
		} else if (s.contains("JAN")) {
			type = 0;
		} else if (s.contains("UPC") && s.contains("A")) {
			type = 2;
		} else if (s.contains("UPC") && s.contains("E")) {
			type = 3;
		} else if (s.contains("MSI")) {
			type = 7;
		} else if (s.contains("ISBN")) {
			type = 4;
		} else if (s.contains("ITF")) {
			type = 8;
		} else if (s.contains("CODE") && s.contains("39")) {
			type = 1;
		} else if (s.contains("CODE") && s.contains("128")) {
			type = 5;
		} else if (s.contains("AUTO")) {
			type = 6;
		} else {
			type = defaultType;
		}
		return type;
	}
	/** returns date and time of last change in a localised format (possibly empty string).
	 * Note this is a freshly generated date time string and includes date & time as one string so not sortable */
	public String getLastChanged() {
		return mLastChangeDate;
	}

}
