/*
 * Base for the picker dialogs: subclasses build their views in init and report the chosen colour
 * through getColor.
 */
package afzkl.development.mColorPicker;

import android.app.AlertDialog;
import android.content.Context;

public abstract class ColorPickerAbstractDialog extends AlertDialog {

    ColorPickerAbstractDialog(Context context, int initialColor) {
        super(context);
        // This runs before any subclass field initialisers, so init must not rely on them.
        init(context, initialColor);
    }

    protected abstract void init(Context context, int color);

    public abstract int getColor();

}
