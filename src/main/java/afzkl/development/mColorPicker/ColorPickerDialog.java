/*
 * Dialog that pairs a ColorPickerView with colour panels. The picker reports changes through
 * onColorChanged, which pushes the colour back into the picker and into the new-colour panel.
 * Clicking the old, black or white panel sends that panel's stored colour down the same path. Each
 * panel keeps its colour as an Integer tag, read back by getColor(TextView), and getColor()
 * returns the picker's current colour.
 */
package afzkl.development.mColorPicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.View;
import android.widget.TextView;

import uk.co.norlatix.barcodearchitect.HelperMethods;
import uk.co.norlatix.barcodearchitect.R;

public class ColorPickerDialog extends ColorPickerAbstractDialog implements ColorPickerView.OnColorChangedListener {

    private ColorPickerView mColorPicker;
	
	private TextView mNewColor;

	ColorPickerDialog(Context context, int initialColor) {
		super(context, initialColor);
	}

	@Override
	protected void init(Context context, int initialColor) {
		if (getWindow() != null) {
			getWindow().setFormat(PixelFormat.RGBA_8888);
		}

		View layout = View.inflate(context, R.layout.dialog_color_picker, null);
		setView(layout);
		setTitle("Pick a Color");

		mColorPicker = layout.findViewById(R.id.color_picker_view);
        TextView oldColor = layout.findViewById(R.id.old_color_panel);
		mNewColor = layout.findViewById(R.id.new_color_panel);
        TextView blackColor = layout.findViewById(R.id.black_color_panel);
        TextView whiteColor = layout.findViewById(R.id.white_color_panel);

		mColorPicker.setOnColorChangedListener(this);
		mColorPicker.setColor(initialColor, true);

        setColor(oldColor, initialColor, Boolean.FALSE);
        setColor(mNewColor, initialColor, Boolean.TRUE);
        setColor(whiteColor, Color.WHITE, Boolean.FALSE);
        setColor(blackColor, Color.BLACK, Boolean.FALSE);

		// The comparison is exact on the int, alpha included: 0x00FFFFFF leaves the old panel
		// visible, and only 0xFFFFFFFF hides it as a duplicate of the white shortcut.
		if (getColor(oldColor) == getColor(whiteColor) || getColor(oldColor) == getColor(blackColor)) {
            oldColor.setVisibility(View.INVISIBLE);
        }

		blackColor.setOnClickListener(v -> onColorChanged(getColor((TextView) v)));
        whiteColor.setOnClickListener(v -> onColorChanged(getColor((TextView) v)));
        oldColor.setOnClickListener(v -> onColorChanged(getColor((TextView) v)));
	}
	
	private void setColor(TextView view, int color, Boolean includeText) {
	    view.setBackgroundColor(color);
        // The tag is the only stored copy of the colour; getColor(TextView) unboxes it and fails
        // on any view that never passed through here.
        view.setTag(color);

        if (includeText) {
	        view.setText(HelperMethods.getColorString(getColor(view)));
        }
    }

    private int getColor(TextView view) { return (int) view.getTag(); }

	@Override
	public void onColorChanged(int color) {
		mColorPicker.setColor(color);
		setColor(mNewColor, color, Boolean.TRUE);
	}

	@Override
	public int getColor() {
		return mColorPicker.getColor();
	}
}
