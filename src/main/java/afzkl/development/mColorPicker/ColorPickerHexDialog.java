/*
 * Dialog that lets the colour be typed as hex text. The EditText drives everything: getColor()
 * parses its text, and every edit is parsed back into the new-colour panel. Clicking the old,
 * black or white panel copies its tagged colour into the panel and rewrites the text. Leaving the
 * field also rewrites the text from the parsed value.
 */
package afzkl.development.mColorPicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import uk.co.norlatix.barcodearchitect.HelperMethods;
import uk.co.norlatix.barcodearchitect.R;

public class ColorPickerHexDialog extends ColorPickerAbstractDialog {

	private EditText  mHexText;
	private TextView  mNewColor;
	
	ColorPickerHexDialog(Context context, int initialColor) {
		super(context, initialColor);
	}

	@Override
	protected void init(Context context, int initialColor) {
		
		if (getWindow() != null) {
			getWindow().setFormat(PixelFormat.RGBA_8888);
		}

		View layout = View.inflate(context, R.layout.dialog_color_picker_hex, null);
		setView(layout);
		setTitle("Pick a Color");

		mHexText = layout.findViewById(R.id.hex_edit);
        TextView oldColor = layout.findViewById(R.id.old_color_panel);
        mNewColor = layout.findViewById(R.id.new_color_panel);
        TextView blackColor = layout.findViewById(R.id.black_color_panel);
        TextView whiteColor = layout.findViewById(R.id.white_color_panel);

        setColor(oldColor, initialColor, Boolean.FALSE, Boolean.FALSE);
        // This uses mHexText, so it must come after the lookup above; the text watcher is not
        // attached yet, so this first write does not fire it.
        setColor(mNewColor, initialColor, Boolean.TRUE, Boolean.TRUE);
        setColor(whiteColor, Color.WHITE, Boolean.FALSE, Boolean.FALSE);
        setColor(blackColor, Color.BLACK, Boolean.FALSE, Boolean.FALSE);

        // The comparison is exact on the int, including alpha, so only fully opaque white or black
        // hides the duplicate old panel.
        if (getColor(oldColor) == getColor(whiteColor) || getColor(oldColor) == getColor(blackColor)) {
            oldColor.setVisibility(View.INVISIBLE);
        }

        blackColor.setOnClickListener(v -> setColor(mNewColor, getColor((TextView) v), Boolean.TRUE, Boolean.TRUE));

        whiteColor.setOnClickListener(v -> setColor(mNewColor, getColor((TextView) v), Boolean.TRUE, Boolean.TRUE));

        oldColor.setOnClickListener(v -> setColor(mNewColor, getColor((TextView) v), Boolean.TRUE, Boolean.TRUE));

		mHexText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		
		mHexText.setOnKeyListener((v, keyCode, event) -> {
            int pressed  = event.getUnicodeChar();
            // Keys that produce no character, such as delete, are not consumed and work normally.
            if (pressed==0) {
                return false;
            }

            char pressedChar = (char) pressed;
            // Returning true consumes the key, so a character gets through only when inArray finds
            // it, upper-cased, among the hex digits: 'a' passes because it is compared as 'A',
            // while 'g' is dropped.
            return !HelperMethods.inArray(Character.toUpperCase(pressedChar), new char[]{'A','B','C','D','E','F','0','1','2','3','4','5','6','7','8','9'});
        });
		
		mHexText.setOnFocusChangeListener((v, hasFocus) -> {
            // On losing focus, the field is rewritten from the parsed colour; that setText also
            // fires the watcher below, which repaints the panel a second time.
            if (!hasFocus) {
                int color = HelperMethods.getHexColor(mHexText.getText().toString());
                setColor(mNewColor, color, Boolean.TRUE, Boolean.TRUE);
            }
        });
		
		mHexText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void afterTextChanged(Editable s) {
                int color = HelperMethods.getHexColor(mHexText.getText().toString());
                // includeHex must stay false here, because writing mHexText from inside its own
                // afterTextChanged would fire this watcher again and loop.
                setColor(mNewColor, color, Boolean.TRUE, Boolean.FALSE);
			}
		});
	}

	private void setColor(TextView view, int color, Boolean includeText, Boolean includeHex) {
	    view.setBackgroundColor(color);
	    view.setTag(color);

        if (includeText) {
            view.setText(HelperMethods.getColorString(getColor(view)));
        }
        if (includeHex) {
            mHexText.setText(HelperMethods.getHexColorString(color));
        }
    }

    private int getColor(TextView view) {
		return (int) view.getTag();
	}

	@Override
	public int getColor() {
        // This reads the text rather than the panel tag, so the result follows whatever is typed,
        // even before focus leaves the field.
        return HelperMethods.getHexColor(mHexText.getText().toString());
	}

}
