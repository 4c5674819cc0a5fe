/*
 * Lets ColorPickerDialog use this package's one-method listener with the colorpicker library's
 * view: setOnColorChangedListener wraps that listener in the superclass's listener type.
 */
package afzkl.development.mColorPicker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The colour wheel of ColorPickerDialog. The colorpicker library's view does the drawing and touch
 * handling; this class adapts its listener to this package's interface. setColor(int) does not
 * call the listener.
 */
public class ColorPickerView extends com.jaredrummler.android.colorpicker.ColorPickerView {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        // A null listener clears the superclass's listener instead of wrapping null.
        super.setOnColorChangedListener(listener == null ? null : listener::onColorChanged);
    }
}
