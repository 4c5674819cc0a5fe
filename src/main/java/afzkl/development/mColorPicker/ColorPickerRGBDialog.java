/*
 * Dialog that builds a colour from three seek bars, one each for red, green and blue. getColor()
 * combines the bar positions with Color.rgb, so its result is always fully opaque. Every progress
 * change, from the user or from code, calls setColor with that combined colour. setColor repaints
 * the new-colour panel and rewrites the bars and their zero-padded labels. Clicking the old, black
 * or white panel loads its tagged colour into the bars the same way.
 */
package afzkl.development.mColorPicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import uk.co.norlatix.barcodearchitect.HelperMethods;
import uk.co.norlatix.barcodearchitect.R;

public class ColorPickerRGBDialog extends ColorPickerAbstractDialog {

	private SeekBar   mSeekR;
	private SeekBar   mSeekG;
	private SeekBar   mSeekB;
	
	private TextView  mSeekTextR;
	private TextView  mSeekTextG;
	private TextView  mSeekTextB;
	
	private TextView mNewColor;
	
	ColorPickerRGBDialog(Context context, int initialColor) {
		super(context, initialColor);
	}

	@Override
	protected void init(Context context, int initialColor) {
		
		if (getWindow() != null) {
			getWindow().setFormat(PixelFormat.RGBA_8888);
		}

		View layout = View.inflate(context, R.layout.dialog_color_picker_rgb, null);
		setView(layout);
		setTitle("Pick a Color");

		mSeekR =          layout.findViewById(R.id.seekR);
		mSeekG =          layout.findViewById(R.id.seekG);
		mSeekB =          layout.findViewById(R.id.seekB);
		mSeekTextR =      layout.findViewById(R.id.seekValueR);
		mSeekTextG =      layout.findViewById(R.id.seekValueG);
		mSeekTextB =      layout.findViewById(R.id.seekValueB);
        TextView oldColor = layout.findViewById(R.id.old_color_panel);
		mNewColor =       layout.findViewById(R.id.new_color_panel);
        TextView blackColor = layout.findViewById(R.id.black_color_panel);
        TextView whiteColor = layout.findViewById(R.id.white_color_panel);

        setColor(oldColor, initialColor, Boolean.FALSE, Boolean.FALSE);
        // The bars are set to the initial channels before any seek listener is attached, so no
        // callback runs during setup; the panel keeps the initial alpha until a bar moves.
        setColor(mNewColor, initialColor, Boolean.TRUE, Boolean.TRUE);
        setColor(whiteColor, Color.WHITE, Boolean.FALSE, Boolean.FALSE);
        setColor(blackColor, Color.BLACK, Boolean.FALSE, Boolean.FALSE);

        // The comparison is exact on the int, including alpha, so only opaque white or black hides
        // the old panel.
        if (getColor(oldColor) == getColor(whiteColor) || getColor(oldColor) == getColor(blackColor)) {
            oldColor.setVisibility(View.INVISIBLE);
        }

		blackColor.setOnClickListener(v -> setColor(mNewColor, getColor((TextView) v), Boolean.TRUE, Boolean.TRUE));

        whiteColor.setOnClickListener(v -> setColor(mNewColor, getColor((TextView) v), Boolean.TRUE, Boolean.TRUE));

        oldColor.setOnClickListener(v -> setColor(mNewColor, getColor((TextView) v), Boolean.TRUE, Boolean.TRUE));

		mSeekR.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
	        public void onStopTrackingTouch(SeekBar seekBar) { }
	        
	        @Override
	        public void onStartTrackingTouch(SeekBar seekBar) { }
	        
	        @Override
	        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // getColor() reads all three bars, so moving one bar yields the full new colour,
                // not just this channel.
                setColor(mNewColor, getColor(), Boolean.TRUE, Boolean.TRUE);
	        }
		});

		mSeekG.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
	        public void onStopTrackingTouch(SeekBar seekBar) { }
	        
	        @Override
	        public void onStartTrackingTouch(SeekBar seekBar) { }
	        
	        @Override
	        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setColor(mNewColor, getColor(), Boolean.TRUE, Boolean.TRUE);
	        }
		});

		mSeekB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
	        public void onStopTrackingTouch(SeekBar seekBar) { }
	        
	        @Override
	        public void onStartTrackingTouch(SeekBar seekBar) { }
	        
	        @Override
	        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setColor(mNewColor, getColor(), Boolean.TRUE, Boolean.TRUE);
	        }
		});

    }

    private void setColor(TextView view, int color, Boolean includeText, Boolean includeRgb) {
	    view.setBackgroundColor(color);
	    view.setTag(color);
	    if (includeText) {
	        view.setText(HelperMethods.getColorString(getColor(view)));
        }
        if (includeRgb) {
            // Each setProgress that changes a bar fires its listener, which re-enters setColor
            // with getColor() from the partly updated bars; the last re-entry leaves the panel at
            // the full slider colour.
            mSeekR.setProgress(Color.red(color));
            mSeekG.setProgress(Color.green(color));
            mSeekB.setProgress(Color.blue(color));
            // The labels read the bars back and pad to three digits, so a red of 7 shows as 007
            // and 255 as 255.
            mSeekTextR.setText(String.format(Locale.ENGLISH, "%03d", mSeekR.getProgress()));
            mSeekTextG.setText(String.format(Locale.ENGLISH, "%03d", mSeekG.getProgress()));
            mSeekTextB.setText(String.format(Locale.ENGLISH, "%03d", mSeekB.getProgress()));
        }
    }

    private int getColor(TextView view) {
        return (int) view.getTag();
    }

	@Override
	public int getColor() {
		// Alpha is dropped here: an initial 0x80FF0000 sets the bars to 255, 0, 0, and this
		// returns 0xFFFF0000.
		return Color.rgb(mSeekR.getProgress(), mSeekG.getProgress(), mSeekB.getProgress());
	}

}
