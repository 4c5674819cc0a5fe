/*
 * Picks the dialog variant from an integer code: 1 gives the hex dialog, 2 the RGB sliders, and
 * any other value, such as 0 or 3, the ColorPickerView dialog.
 */
package afzkl.development.mColorPicker;

import android.content.Context;

public class ColorPickerDialogFactory {

    public static ColorPickerAbstractDialog build(Context context, int initialColor, int type) {
        switch (type) {
            case 1:
                return new ColorPickerHexDialog(context, initialColor);
            case 2:
                return new ColorPickerRGBDialog(context, initialColor);
            default:
                return new ColorPickerDialog(context, initialColor);
        }
    }
}
