/*
 * Runs the screen that creates or edits one stored barcode and shows a live preview of it.
 * onCreate binds the views, sets default colours and type, and wires listeners that push each
 * field change into the Barcode held by mBarcodeImg and repaint it. populateFields then fills the
 * form from the saved instance state, the database, a custom intent or a share string. Colours
 * live as Integer tags on two TextViews, and spinner positions double as the stored type,
 * text-position and description-type codes. saveState turns the views into a BarcodeRecord and
 * inserts or updates it, with mRowId deciding which.
 */
package uk.co.norlatix.barcodearchitect.activity;

import afzkl.development.mColorPicker.ColorPickerAbstractDialog;
import afzkl.development.mColorPicker.ColorPickerDialogFactory;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;

import uk.co.norlatix.barcodearchitect.HelperMethods;
import uk.co.norlatix.barcodearchitect.R;
import uk.co.norlatix.barcodearchitect.Settings;
import uk.co.norlatix.barcodearchitect.ThemeHelper;
import uk.co.norlatix.barcodearchitect.barcode.Barcode;
import uk.co.norlatix.barcodearchitect.barcode.BarcodeLogic;
import uk.co.norlatix.barcodearchitect.contract.ScannerContractResult;
import uk.co.norlatix.barcodearchitect.database.BarcodeRecord;
import uk.co.norlatix.barcodearchitect.view.BarcodeSurfaceView;

public class BarcodeEditActivity extends BarcodeScanableActivity {

	/**
	 * Id of the stored record being edited; 0 means nothing is stored yet, so the next saveState
	 * inserts and replaces it with the new id on success.
	 */
	private int mRowId;
	private EditText mBarcodeEdt;
	private EditText mBarcodeDesc;
	private EditText mBarcodeDesc2;
	private Spinner mBarcodeType;
	private Spinner mBarcodeText;
	private Spinner mBarcodeDescType;
	private TextView mBgColor;
	private TextView mTextColor;
	private CheckBox mCalcChkDigitCheck;
	private BarcodeSurfaceView mBarcodeImg;
	/**
	 * Bundle key for the JSON form snapshot written by onSaveInstanceState; populateFields reads
	 * it back only when mRowId is positive.
	 */
	private final String KEY_SAVE_STATE = "barcode_record_state";
	/**
	 * Set from the BCA_CUSTOM_INTENT extra and selects the custom-intent branch of populateFields
	 * when there is no row id.
	 */
	private boolean mHasCustomIntentData = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.barcode_edit);
		this.setTitle(R.string.menu_new_title);

		this.mBarcodeEdt = this.findViewById(R.id.barcode_edit);
		this.mBarcodeDesc = this.findViewById(R.id.barcode_desc);
		this.mBarcodeDesc2 = this.findViewById(R.id.barcode_desc2);
		this.mBarcodeType = this.findViewById(R.id.barcode_type_cbo);
		this.mBarcodeText = this.findViewById(R.id.barcode_text_cbo);
		this.mBarcodeDescType = this.findViewById(R.id.barcode_desc_cbo);
		this.mTextColor = this.findViewById(R.id.text_color_txt);
		this.mBgColor = this.findViewById(R.id.background_color_txt);
		this.mCalcChkDigitCheck = this.findViewById(R.id.calculate_check_digit_chk);
		this.mBarcodeImg = this.findViewById(R.id.inc_edit_top);
		ImageButton scanBtn = this.findViewById(R.id.scan_btn);

		this.mRowId = HelperMethods.getRowId(savedInstanceState);

		Bundle extras = this.getIntent().getExtras();
		if(extras != null) {
			// The intent's row id is taken on the first start only. A recreated editor keeps the
			// id from its saved instance state, which holds any row saved since.
			if(savedInstanceState == null) this.mRowId = HelperMethods.getRowId(extras);
			this.mHasCustomIntentData = extras.getBoolean("BCA_CUSTOM_INTENT", false);
		}

		// Any non-positive id collapses to 0, the same "new record" value clearFields uses.
		if(this.mRowId <= 0) {
			this.mRowId = 0;
		}

		// Set default colours
		this.mTextColor.setBackgroundColor(Color.BLACK);
		// The tag holds the colour as an Integer. pickColor and getStateAsBarcodeRecord cast it
		// back, so every colour change must set the tag together with the background.
		this.mTextColor.setTag(Color.BLACK);
		this.mTextColor.setText(HelperMethods.getColorString(Color.BLACK));

		this.mBgColor.setBackgroundColor(Color.WHITE);
		this.mBgColor.setTag(Color.WHITE);
		this.mBgColor.setText(HelperMethods.getColorString(Color.WHITE));

		// Set effect of the check digit on the barcode
		this.mCalcChkDigitCheck.setChecked(false);
		// Hidden at start because the default type index 6 is one of those for which
		// barcodeTypeChange hides the box.
		this.mCalcChkDigitCheck.setVisibility(View.GONE);

		// Default barcode type
		this.mBarcodeType.setSelection(6);

		this.updateDesc2Visibility();

		if(hasScannerPackage()) {
			scanBtn.setVisibility(View.VISIBLE);
		}

		// Toggling the check digit can change the text the Barcode reports, so the edit field is
		// resynced before repainting.
		this.mCalcChkDigitCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
			mBarcodeImg.getBarcode().setCalcCheckDigit(isChecked);
			updateBarcodeText();
			mBarcodeImg.paintBarcode();
		});

		this.mBarcodeText.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(
					AdapterView<?> arg0,
					View v,
					int position,
					long id) {
				// The spinner position is passed straight through as the text-position code, so
				// the entry order in the spinner must match the codes Barcode expects.
				mBarcodeImg.getBarcode().setBarCodeTextPos(position);
				mBarcodeImg.paintBarcode();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) { }

		});

		this.mBarcodeDescType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(
					AdapterView<?> arg0,
					View v,
					int position,
					long id) {
				mBarcodeImg.getBarcode().setDescriptionType(position);
				mBarcodeImg.paintBarcode();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) { }

		});

		this.mBarcodeType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(
					AdapterView<?> arg0,
					View v,
					int position,
					long id) {
				// False because the spinner already shows this position; calling setSelection
				// again would be redundant.
				barcodeTypeChange(position, false);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) { }

		});


		this.findViewById(R.id.background_color_btn).setOnClickListener(v ->
				pickColor(mBgColor, R.string.background_color_lbl, true));

		this.mBgColor.setOnClickListener(v ->
				pickColor(mBgColor, R.string.background_color_lbl, true));

		this.findViewById(R.id.text_color_btn).setOnClickListener(v ->
				pickColor(mTextColor, R.string.text_color_lbl, false));

		this.mTextColor.setOnClickListener(v ->
				pickColor(mTextColor, R.string.text_color_lbl, false));


		// Swallow key presses for characters the barcode type can't encode
		this.mBarcodeEdt.setOnKeyListener((v, keyCode, event) -> {
			// Keys with no character, such as arrows or delete, give 0 and are passed on;
			// returning true consumes the key so the character never reaches the field.
			int c = event.getUnicodeChar();
			if(c == 0)
				return false;

			return !mBarcodeImg.getBarcode().isValidChar((char) c);
		});

		// Typed text reaches the preview only when the field loses focus or barcode_btn is
		// pressed; typing alone does not repaint.
		this.mBarcodeEdt.setOnFocusChangeListener((v,  focus) -> {
			if(focus != true) {
				mBarcodeImg.getBarcode().setBarcode(mBarcodeEdt.getText().toString());
				updateBarcodeText();
				mBarcodeImg.paintBarcode();
			}
		});


		this.mBarcodeDesc.setOnFocusChangeListener((v,  focus) -> {
			if(focus != true) {
				mBarcodeImg.getBarcode().setDescription(mBarcodeDesc.getText().toString());
				mBarcodeImg.paintBarcode();
			}
		});

		this.mBarcodeDesc2.setOnFocusChangeListener((v,  focus) -> {
			if(focus != true) {
				mBarcodeImg.getBarcode().setDescription2(mBarcodeDesc2.getText().toString());
				mBarcodeImg.paintBarcode();
			}
		});

		this.findViewById(R.id.barcode_btn).setOnClickListener(v -> {
			mBarcodeImg.getBarcode().setBarcode(mBarcodeEdt.getText().toString());
			updateBarcodeText();
			mBarcodeImg.paintBarcode();
		});

		this.findViewById(R.id.desc_btn).setOnClickListener(v -> {
			mBarcodeImg.getBarcode().setDescription(mBarcodeDesc.getText().toString());
			mBarcodeImg.paintBarcode();
		});

		this.findViewById(R.id.desc2_btn).setOnClickListener(v -> {
			mBarcodeImg.getBarcode().setDescription2(mBarcodeDesc2.getText().toString());
			mBarcodeImg.paintBarcode();
		});

		scanBtn.setOnClickListener(v -> openScannerIntent());

		this.populateFields(savedInstanceState);
	}

	/**
	 * Clearing the field first means updateBarcodeText compares against "" and so writes any
	 * non-empty text the Barcode now holds, even if the field already showed the same text.
	 */
	private void setBarcodeText(String text) {
		this.mBarcodeEdt.setText(null);
		this.mBarcodeImg.getBarcode().setBarcode(text);

		this.updateBarcodeText();
		this.mBarcodeImg.paintBarcode();
	}

	private void updateDesc2Visibility() {
		LinearLayout desc2Edit = this.findViewById(R.id.desc2_edit_cont);
		if(Settings.getInstance().getShowDesc2() == true) {
			desc2Edit.setVisibility(View.VISIBLE);
		} else {
			desc2Edit.setVisibility(View.GONE);
		}
	}

	/**
	 * Copies the Barcode's own text back into the edit field after a setter has run, since type
	 * changes and check-digit settings are followed by this call to show the result; equal text is
	 * skipped to avoid rewriting the field.
	 */
	private void updateBarcodeText() {
		String orgText = this.mBarcodeEdt.getText().toString();
		String newText = this.mBarcodeImg.getBarcode().getBarcode();
		if(orgText.equals(newText) != true) {
			setTextViewText(this.mBarcodeEdt, newText);
		}
	}

	/**
	 * Create the menu
	 * @param menu
	 * @return true
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Associate the icons with the menu items.
		setMenuItem(menu.add(Menu.NONE, FULLSCREEN_ID, Menu.NONE, R.string.menu_fullscreen), ThemeHelper.getThemeIcon(this, R.attr.ic_fullscreen), true);
		setMenuItem(menu.add(Menu.NONE, SAVE_ID, Menu.NONE, R.string.menu_save), ThemeHelper.getThemeIcon(this,  R.attr.ic_save), true);
		setMenuItem(menu.add(Menu.NONE, CREATE_ID, Menu.NONE, R.string.menu_new_clear), ThemeHelper.getThemeIcon(this,  R.attr.ic_new), true);
		setMenuItem(menu.add(Menu.NONE, DISCARD_ID, Menu.NONE, R.string.menu_discard), ThemeHelper.getThemeIcon(this,  R.attr.ic_undo), false);
		setMenuItem(menu.add(Menu.NONE, SHARE_ID, Menu.NONE, R.string.menu_share), ThemeHelper.getThemeIcon(this,  R.attr.ic_share), false);
		setMenuItem(menu.add(Menu.NONE, EXPORT_ID, Menu.NONE, R.string.menu_export), ThemeHelper.getThemeIcon(this,  R.attr.ic_export), false);
		setMenuItem(menu.add(Menu.NONE, COPY_CLIP_ID, Menu.NONE, R.string.menu_copy), ThemeHelper.getThemeIcon(this, R.attr.ic_copy), false);

		setMenuItem(menu.add(Menu.NONE, BAR_INFO_ID, Menu.NONE, R.string.menu_barcode), ThemeHelper.getThemeIcon(this, R.attr.ic_about), false);
		setMenuItem(menu.add(Menu.NONE, SETTINGS_ID, Menu.NONE, R.string.menu_settings), ThemeHelper.getThemeIcon(this, R.attr.ic_settings), false);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case CREATE_ID:
				// Clears the form without saving; a record already stored keeps its last saved
				// state.
				this.clearFields();
				return true;

			case SHARE_ID:
				// Each of these saves silently first so a new barcode gets a row id before being
				// passed on; if the barcode text is blank, saveState returns early and mRowId may
				// still be 0.
				this.saveState(false);
				this.share(this.mRowId);
				return true;

			case FULLSCREEN_ID:
				this.saveState(false);
				this.viewFullscreen(this.mRowId, false);
				return true;

			case EXPORT_ID:
				this.saveState(false);
				this.export(this.mRowId);
				return true;

			case COPY_CLIP_ID:
				this.saveState(false);
				this.copy(this.mRowId);
				return true;

			case BAR_INFO_ID:
				this.showBarcodeInfoBox();
				return true;

			case DISCARD_ID:
				// Closes without saving, so edits made since the last save are lost.
				this.setResultAndClose();
				return true;

			case SAVE_ID:
				this.saveState(true);
				this.setResultAndClose();
				return true;

			case SETTINGS_ID:
				this.showSettingsScreen();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCloseSettingsScreen() {
		// Settings may have changed the second-description visibility, quiet zone or landscape
		// mode, so they are reapplied to the current barcode and it is repainted.
		super.onCloseSettingsScreen();
		this.updateDesc2Visibility();
		if(this.mBarcodeImg != null) {
			this.mBarcodeImg.getBarcode().setExtendedQuietZone(Settings.getInstance().getQuietZone());
			this.mBarcodeImg.getBarcode().setEnforceLandscape(Settings.getInstance().getLandscapeMode());
			this.mBarcodeImg.paintBarcode();
		}
	}

	private void clearFields() {
		// Resetting the id makes the next save insert a new row instead of overwriting the one
		// just edited. Colours, text position and description type are kept as they were.
		this.mRowId = 0;
		this.mBarcodeEdt.setText("");
		this.mBarcodeDesc.setText("");
		this.mBarcodeDesc2.setText("");
		this.mBarcodeType.setSelection(6);
		this.mBarcodeImg.getBarcode().setBarcode("");
		this.mBarcodeImg.getBarcode().setDescription("");
		this.mBarcodeImg.getBarcode().setDescription2("");
		this.mBarcodeImg.getBarcode().setBarcodeType(BarcodeLogic.typeIDtoBarcodeType(6));
		this.mBarcodeImg.paintBarcode();

		this.setTitle(R.string.menu_new_title);
	}

	@Override
	public void onBackPressed() {
		// Leaving by back saves with a message, so changes are kept unless the barcode text is
		// blank.
		this.saveState(true);
		super.onBackPressed();
	}

	@Override
	void onCloseScan(ScannerContractResult result) {
		// A null result or a format not in getSupportedBarcodeTypes leaves the form unchanged.
		if(result == null) {
			return;
		} else if (getSupportedBarcodeTypes().contains(result.formatName)) {
			// Supported types without an explicit mapping use the default type
			switch(result.formatName)
			{
				// The type is set before the text so the scanned contents are stored under the new
				// type's rules.
				case "EAN_13":
				case "EAN_8":
					barcodeTypeChange(0, true);
					break;

				case "CODE_39":
					barcodeTypeChange(1, true);
					break;

				case "UPC_A":
					barcodeTypeChange(2, true);
					break;

				case "UPC_E":
					barcodeTypeChange(3, true);
					break;

				case "CODE_128":
					barcodeTypeChange(5, true);
					break;

				default:
					barcodeTypeChange(6, true);
			}

			this.setBarcodeText(result.contents);
		}
	}

	/**
	 * Fills the form from one of three sources: a stored row (preferring the saved JSON over the
	 * database so unsaved edits survive recreation), a custom intent when there is no row, or
	 * otherwise a share string.
	 */
	private void populateFields(Bundle savedInstanceState)
	{
		BarcodeRecord rec = null;
		Barcode barcode;
		String barcodeText;

		if(this.mRowId > 0) {
			String state = null;
			if(savedInstanceState != null) {
				state = savedInstanceState.getString(KEY_SAVE_STATE, null);
			}

			if(state == null) {
				rec = this.mDbHelper.fetchDataByID(this.mRowId);
			}
			else
			{
				// The JSON written by onSaveInstanceState holds the form as it was, including
				// edits never saved to the database.
				rec = BarcodeRecord.fromJSON(state);
			}

			if(rec != null) {
				barcode = Barcode.build(rec, false);

				barcodeText = barcode.getBarcode();
				setTextViewText(this.mBarcodeEdt, barcodeText);
				setTextViewText(this.mBarcodeDesc, barcode.getDescription());
				setTextViewText(this.mBarcodeDesc2, barcode.getDescription2());
				// code_type and text_pos were recorded as spinner positions in
				// getStateAsBarcodeRecord, so they select the matching entries directly.
				this.mBarcodeType.setSelection(rec.code_type);
				this.mBarcodeText.setSelection(rec.text_pos);
				this.mBarcodeDescType.setSelection(barcode.getDescriptionType());
				this.mBgColor.setBackgroundColor(barcode.getBackgroundColor());
				this.mBgColor.setTag(barcode.getBackgroundColor());
				this.mBgColor.setText(HelperMethods.getColorString(barcode.getBackgroundColor()));
				this.mTextColor.setBackgroundColor(barcode.getBarColor());
				this.mTextColor.setTag(barcode.getBarColor());
				this.mTextColor.setText(HelperMethods.getColorString(barcode.getBarColor()));

				if(this.mBarcodeImg != null) {
					// The preview now holds this Barcode, and every listener reaches it through
					// getBarcode, so later edits apply to it.
					this.mBarcodeImg.setBarcode(barcode);
					this.mBarcodeImg.paintBarcode();
				}

				this.setBarcodeTitle(barcode.getDescription(), barcodeText);
			}
		} else if(mHasCustomIntentData) {
			Bundle extras = this.getIntent().getExtras();
			if(extras != null) {
				String scannedType = extras.getString("uk.co.norlatix.barcodearchitect.intent.extra.FORMAT");
				String barString = extras.getString(Intent.EXTRA_TEXT);
				String barTitle = extras.getString(Intent.EXTRA_TITLE);

				barcode = new Barcode();
				barcode.setBarcode(barString);

				// Handle the no-description case
				if((barTitle != null) && (barTitle.length() > 0)) {
					barcode.setDescription(barTitle);
					barcode.setDescriptionType(1);
				}

				// A missing or unknown format falls back to index 6. These format names differ
				// from the scanner names handled in onCloseScan, for example UPCA against UPC_A.
				if(scannedType == null) {
					barcodeTypeChange(6, true);
				} else {
					switch(scannedType) {
						case "CODE_39":
							barcodeTypeChange(1, true);
							break;

						case "ISBN":
							barcodeTypeChange(4, true);
							break;

						case "UPCA":
							barcodeTypeChange(2, true);
							break;

						case "UPCE":
							barcodeTypeChange(3, true);
							break;

						case "EAN":
							barcodeTypeChange(0, true);
							break;

						case "ITF":
							barcodeTypeChange(8, true);
							break;

						case "CODE_128":
							barcodeTypeChange(5, true);
							break;

						case "MSI":
							barcodeTypeChange(7, true);
							break;

						default:
							barcodeTypeChange(6, true);
					}
				}

				barcodeText = barcode.getBarcode();
				setTextViewText(this.mBarcodeEdt, barcodeText);
				setTextViewText(this.mBarcodeDesc, barcode.getDescription());
				setTextViewText(this.mBarcodeDesc2, barcode.getDescription2());
				this.mBarcodeDescType.setSelection(barcode.getDescriptionType());

				if(this.mBarcodeImg != null) {
					this.mBarcodeImg.setBarcode(barcode);
					this.mBarcodeImg.paintBarcode();
				}

				this.setBarcodeTitle(barcode.getDescription(), barcodeText);
			}
		} else {

			// Probably a share request
			String stringToEncode = this.getShareString();
			// A null or empty share string leaves the default empty form.
			if(stringToEncode != null && stringToEncode.length() > 0) {
				this.setBarcodeText(stringToEncode);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The form snapshot is stored even for a barcode never saved, but populateFields restores
		// it only when the row id is positive.
		outState.putInt("_id", this.mRowId);
		JSONObject json = this.getStateAsBarcodeRecord().toJSON();
		if(json != null) {
			outState.putString(KEY_SAVE_STATE, json.toString());
		}
	}

	/**
	 * Display the colour picker and update the chosen colour
	 * @param isBG True for the background, false otherwise
	 */
	private void pickColor(TextView tv, int titleId, boolean isBG) {
		// The tag's Integer colour is the dialog's starting colour; the settings flag decides
		// which kind of picker the factory builds.
		ColorPickerAbstractDialog dialog = ColorPickerDialogFactory.build(
				this,
				(Integer)tv.getTag(),
				Settings.getInstance().getUseColorPicker());

		dialog.setTitle(titleId);
		dialog.setButton(
				DialogInterface.BUTTON_POSITIVE,
				"Ok",
				(dlg,which) -> {
					// On Ok the view's background, tag and label are all updated together so the
					// tag stays the Integer that getStateAsBarcodeRecord and the next pickColor
					// cast back.
					int rgb = dialog.getColor();

					// Update the colour shown and the barcode
					tv.setBackgroundColor(rgb);
					tv.setTag(rgb);
					tv.setText(HelperMethods.getColorString(rgb));
					// isBG decides whether the chosen colour goes to the barcode's background or
					// its bars.
					if(isBG == true) {
						mBarcodeImg.getBarcode().setBackgroundColor(dialog.getColor());
					}
					else {
						mBarcodeImg.getBarcode().setBarColor(dialog.getColor());
					}
					mBarcodeImg.paintBarcode();
				});

		// Cancel does nothing, so the tag, label and barcode keep the previous colour.
		dialog.setButton(
				DialogInterface.BUTTON_NEGATIVE,
				"Cancel",
				(dlg, which) -> {});

		dialog.show();
	}

	/**
	 * Handle the change of the barcode type
	 * @param barcodeType	The selected index of the barcode type spinner
	 * @param updateSpinner True to update the spinner
	 */
	private void barcodeTypeChange(int barcodeType, boolean updateSpinner) {
		// True when the type is chosen from code; setSelection then fires the spinner listener,
		// which runs this method again with false if the selection changed, so the steps below
		// must be safe to repeat.
		if(updateSpinner == true) {
			this.mBarcodeType.setSelection(barcodeType);
		}

		// For indices 1, 5 and 6 the check-digit box is hidden; hiding leaves its checked state
		// and the barcode's check-digit flag as they were.
		if((barcodeType == 5) || (barcodeType == 6) || (barcodeType == 1)) {
			this.mCalcChkDigitCheck.setVisibility(View.GONE);
		} else {
			this.mCalcChkDigitCheck.setVisibility(View.VISIBLE);
		}

		this.mBarcodeImg.getBarcode().setBarcodeType(BarcodeLogic.typeIDtoBarcodeType(barcodeType));
		this.updateBarcodeText();
		this.mBarcodeImg.paintBarcode();

		// Set barcode input type so users get the correct input
		switch(BarcodeLogic.typeIDtoBarcodeType(barcodeType)) {
			case Code39:
				this.mBarcodeEdt.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_CLASS_TEXT);
				break;

			case Code128 :
			case Automatic :
				this.mBarcodeEdt.setInputType(InputType.TYPE_CLASS_TEXT);
				break;

			default:
				this.mBarcodeEdt.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
	}

	/**
	 * Snapshots the form: descriptions are trimmed but the barcode text is not, and the colours
	 * are read from the view tags, which must hold Integers.
	 */
	private BarcodeRecord getStateAsBarcodeRecord() {
		BarcodeRecord ret = new BarcodeRecord();
		ret.rowID = this.mRowId;
		ret.barcode = this.mBarcodeEdt.getText().toString();
		ret.description1 = this.mBarcodeDesc.getText().toString().trim();
		ret.description2 = this.mBarcodeDesc2.getText().toString().trim();
		ret.code_type = this.mBarcodeType.getSelectedItemPosition();
		ret.text_pos = this.mBarcodeText.getSelectedItemPosition();
		ret.desc_type = this.mBarcodeDescType.getSelectedItemPosition();
		ret.text_color = (Integer)(this.mTextColor.getTag());
		ret.bg_color = (Integer)(this.mBgColor.getTag());
		return ret;
	}

	/**
	 * Validates the fields before saving
	 * @param showMsg True to show a message, false otherwise
	 */
	private void saveState(boolean showMsg) {
		// Example: with mRowId 0 and addData returning 12, mRowId becomes 12 and later saves
		// update row 12; if addData returns -1, mRowId stays 0 and no message is shown.
		BarcodeRecord rec = this.getStateAsBarcodeRecord();
		int rtnId = -1;

		// Blank barcode text means nothing is written and no message is shown, whatever showMsg
		// says.
		if(rec.barcode.trim().length() == 0)
			return;

		// Invalid row id, add instead of save
		if(this.mRowId <= 0) {
			rtnId = this.mDbHelper.addData(rec);
			this.mRowId = rtnId > 0 ? rtnId : this.mRowId;

			if(showMsg && rtnId > 0) {
				this.popMessage(R.string.msg_created);
			}
		} else {
			// Update current
			this.mDbHelper.updateData(rec);
			this.updateWidgets(this.mRowId);
		}
	}
}
