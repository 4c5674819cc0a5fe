/*
 * Renders a barcode held by a Barcode into a Canvas and, through CanvasWrapper, into an SVG
 * document, leaving symbol-specific encoding to subclasses. paint first checks the code with
 * validBarcode and, if that fails, fills the area with an error page showing the code and
 * mLastError. Otherwise it runs paintBarcode twice: once without drawing to count pen widths, then
 * again with PEN_SIZE scaled so the symbol fills the width. It may then overlay a description
 * title on top. mPaint and PEN_SIZE are shared, mutable state, and every step of paint leaves them
 * changed for the next one.
 */
package uk.co.norlatix.barcodearchitect.barcode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

import uk.co.norlatix.barcodearchitect.CanvasWrapper;
import uk.co.norlatix.barcodearchitect.SVGBuilder;
import uk.co.norlatix.barcodearchitect.Settings;

public abstract class  BarcodeLogic {
    Paint mPaint;
	String mLastError;
	/**
	 * Width in pixels of one bar module; paint resets it to 2, then recomputes it from the first
	 * pass, and drawBar draws this many adjacent one-pixel lines.
	 */
	int PEN_SIZE = 2;
	final BarcodeType mBarcodeType;
	public enum BarcodeType {
		EAN, UPCA, UPCE, ISBN, ITF, Code39, Code128, Automatic, MSI
	}

	/**
	 * init is called from here, so mPaint exists before any subclass constructor body runs; an
	 * override of init runs before the subclass's own fields are initialised.
	 */
	BarcodeLogic(BarcodeType type) {
		mBarcodeType = type;
		this.init();
	}

	void init() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(1);
	}
	public BarcodeType getBarcodeType() { return mBarcodeType; }

	/**
	 * paint calls this first with draw false and treats the result as the number of pen widths the
	 * symbol spans; only a positive count triggers the second, drawing pass.
	 */
	abstract protected int paintBarcode(CanvasWrapper canvas, Barcode barcodeHolder, Rect bounds, boolean draw);

	public abstract boolean isValidChar(char c);

	protected abstract String getSymbol(Barcode barcodeHolder);

	public abstract boolean validBarcode(String code, boolean logError);

	/**
	 * Barcode.setBarcode runs input through this before validating it, so subclasses can trim or
	 * reshape the code here.
	 */
	public String enforceConstraints(String code) { return code; }

	boolean validConstraints(String code) { return true; }

	/**
	 * Barcode.setBarcode appends this digit only when it is not negative and the result validates.
	 */
	public abstract int calcCheckDigit(String code);

	private void setDescriptionFont()
	{
		mPaint.setTypeface(Typeface.create(Settings.getInstance().getDescriptionFont(), Settings.getInstance().getDescriptionFontStyle()));
		// Raises the text size to at least 20 but never lowers it; the fit loops in paint shrink
		// it afterwards.
		mPaint.setTextSize(Math.max(20,mPaint.getTextSize()));
	}

	/**
	 * Stored type ids map as shown; 6 and any unknown id give Automatic, matching the codes
	 * Barcode.findType returns.
	 */
	public static BarcodeType typeIDtoBarcodeType(int code_type) {
		switch(code_type) {
			case 0:
				return BarcodeType.EAN;
			case 1:
				return BarcodeType.Code39;
			case 2:
				return BarcodeType.UPCA;
			case 3:
				return BarcodeType.UPCE;
			case 4:
				return BarcodeType.ISBN;
			case 5:
				return BarcodeType.Code128;
			case 7:
				return BarcodeType.MSI;
			case 8:
				return BarcodeType.ITF;
			default:
				return BarcodeType.Automatic;
		}
	}

	public boolean paint(Bitmap bitmap, Barcode barcodeHolder, SVGBuilder svg, CanvasWrapper.OutputType type) {
		return paint(new Canvas(bitmap), barcodeHolder, svg, type);
	}

	public boolean paint(Canvas c, Barcode barcodeHolder, SVGBuilder svg, CanvasWrapper.OutputType output) {
		// Reset so the quiet-zone threshold and error text size never depend on the pen left by a
		// previous paint.
		PEN_SIZE = 2;
		CanvasWrapper canvas = new CanvasWrapper(c, svg, output);
		// On a failed check, an error page is drawn in place of the symbol, the SVG document is
		// still closed in the finally block, and false is returned.
		if (! validBarcode(barcodeHolder.getBarcode(), true)) {
			Rect rect = new Rect(0, 0, c.getWidth(), c.getHeight());
			// error - did not validate
			svg.startDoc(rect.width() * 2, rect.height(), "Error", "", "ERR", Color.WHITE, Color.RED);
			try {
				paintError(canvas, barcodeHolder, rect);
			} finally {
				svg.endDoc();
			}
			return false;
		}
		Rect rect = new Rect(0, 0, c.getWidth(), c.getHeight());
        Rect realrect = new Rect(0, 0, c.getWidth(), c.getHeight());

		if (barcodeHolder.getQuietZone()) {
            int min = Math.min(rect.right, rect.bottom);
            Log.d("Quiet zone size", "size=" + min + ", pen=" + (PEN_SIZE * 9));
            // Inset is 5% of the shorter side with integer maths, e.g. min 250 gives 250/100*5 =
            // 10 px; a side under 100 gives 0.
            if (min > PEN_SIZE * 9) { // there is no way we could quiet with pen larger than we can fit
                int dif = min / 100 * 5;
                rect.top += dif;
                rect.left += dif;
                rect.bottom -= dif;
                rect.right -= dif;
                Log.d("Quiet zone size", "set to " + dif);
            }
        }
		boolean rotated = false;

        // For a tall area, rotating 90 degrees about the centre and then translating by the centre
        // difference maps the content back onto the origin, e.g. 400x800 gives translate(-200,
        // 200); both rects swap axes so width and height exchange.
        if (barcodeHolder.getEnforceLandscape() && realrect.bottom > realrect.right) {
            float centerX = realrect.exactCenterX();
            float centerY = realrect.exactCenterY();
            c.save();
            c.rotate(90, centerX, centerY);
            c.save();
            c.translate(centerX - centerY, centerY - centerX);
            rect = new Rect(rect.top, rect.left, rect.bottom, rect.right);
            realrect = new Rect(realrect.top, realrect.left, realrect.bottom, realrect.right);
            rotated = true;
        }

		// Measuring pass: nothing is drawn, only the bar count is returned.
		int pass1count = paintBarcode(canvas, barcodeHolder, rect, false);
		String desc = barcodeHolder.getDescription();
		if(desc == null || desc.equals("")) {
			desc = barcodeHolder.getBarcode();
		}
		// The SVG title falls back to the barcode text when there is no description.
		svg.startDoc(realrect.width(), realrect.height(), desc, barcodeHolder.getBarcode(), getSymbol(barcodeHolder), barcodeHolder.getBackgroundColor(), barcodeHolder.getBarColor());
        mPaint.setColor(barcodeHolder.getBackgroundColor());
        mPaint.setStyle(Paint.Style.FILL);
		// Fills the whole area, quiet zone included, with the background colour.
		canvas.drawRect(realrect, mPaint, true, true, barcodeHolder.getBackgroundColor());
        if (pass1count > 0) {
            int size = rect.right - rect.left;
            // Example: 600 px wide and 95 counted gives PEN_SIZE 6, leaving 30 px, so off = 15
            // centres the symbol; if the count exceeds the width, PEN_SIZE stays 1 and off 0.
            PEN_SIZE = Math.max(1, size / pass1count);
            Log.d("Barcode", "Starting second pass @ " + pass1count + " bars, PEN_SIZE @ " + PEN_SIZE);
            int off;
            if ((size - PEN_SIZE * pass1count) / 2 > 0) {
                off = (size - PEN_SIZE * pass1count) / 2;
            } else {
                off = 0;
            }
            rect.left += off;
            // Bars lose two pens at the bottom and one at the top.
            rect.bottom -= PEN_SIZE * 2; // move bottom up by pen 2 times
            rect.top += PEN_SIZE; // move top down by pen
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(barcodeHolder.getBarColor());
            mPaint.setTextAlign(Paint.Align.LEFT);
            mPaint.setTypeface(Typeface.MONOSPACE);
            mPaint.setTextSize(Math.max(10, PEN_SIZE * 5));
			canvas.startGroup("barcode");
            paintBarcode(canvas, barcodeHolder, rect, true);
			canvas.endGroup(mPaint);
        }
        if (barcodeHolder.getDescriptionType() != 0) {
            String desc1 = barcodeHolder.getDescription();
			String desc2 = barcodeHolder.getDescription2();
            boolean show2 = Settings.getInstance().getShowDesc2();
			// With the setting on, a blank first description is replaced by the second; with it
			// off, the second is dropped.
			if(show2) {
				if (desc1.trim().length() == 0) {
					desc1 = desc2;
					desc2 = "";
				}
			} else {
				desc2 = "";
			}
            if (desc1.length() > 0) {
                // barcode_bounds is the same object as realrect; fitrect is a copy, so edits to it
                // leave realrect intact.
                Rect barcode_bounds = realrect; // save last bounds
				Rect fitrect = new Rect(barcode_bounds);

				setDescriptionFont(); // and set painter

				Rect desc_bounds;
				int numlines = 1;
				String testdesc = desc1;
				// The longer string is measured so that both lines fit the width.
				if (desc2.length() > desc1.length()) {
					testdesc = desc2;
				}
				if (desc2.length() > 0) {
					numlines = 2;
				}
				desc_bounds = getTextBounds(testdesc);

				double ideal_desc_height;

				// Shrinks the text one size at a time until it fits the width, stopping at size 1.
				while (fitrect.width() < desc_bounds.width()) {
					mPaint.setTextSize(mPaint.getTextSize() - 1);
					desc_bounds = getTextBounds(testdesc);
					if (mPaint.getTextSize() <= 1)
						break;
				}
				fitrect.left = fitrect.left + PEN_SIZE;
				fitrect.right = fitrect.right - PEN_SIZE;
				fitrect.top += PEN_SIZE;
                // Target height is the smaller of a quarter of the area and 1.5 text heights; the
                // loop below then shrinks text until numlines lines fit.
                ideal_desc_height = Math.min(fitrect.height() / 4.0, desc_bounds.height() * 1.5);
                fitrect.bottom = fitrect.top + (int) ideal_desc_height;
                while (fitrect.height() < (desc_bounds.height() * numlines)) {
                    mPaint.setTextSize(mPaint.getTextSize() - 1);
                    desc_bounds = getTextBounds(testdesc);
                    if (mPaint.getTextSize() <= 1)
                        break;
                }

                // The title is drawn only when it takes under a third of the barcode height;
                // otherwise it is skipped.
                if (fitrect.height() < barcode_bounds.height() / 3) {
					canvas.startGroup("title");

                    // Box height becomes the text lines plus five pens, filled with background to
                    // blank the bars beneath.
                    fitrect.bottom = fitrect.top + (desc_bounds.height() * numlines) + (PEN_SIZE * 5);
					mPaint.setColor(barcodeHolder.getBackgroundColor());
					mPaint.setStyle(Paint.Style.FILL);
					canvas.drawRect(fitrect, mPaint, true, true, barcodeHolder.getBackgroundColor());

					// now draw the same title for the final result
                    fitrect.left = fitrect.left + PEN_SIZE;
                    fitrect.right = fitrect.right - PEN_SIZE;
                    fitrect.bottom -= PEN_SIZE;
                    fitrect.top += PEN_SIZE;

                    // Type 1 outlines the box in the bar colour, type 2 fills it with the bar
                    // colour and writes in the background colour, and type 3 keeps a plain
                    // background with bar-coloured text.
                    switch (barcodeHolder.getDescriptionType()) {
                        case 1:
                            // box
                            mPaint.setColor(barcodeHolder.getBackgroundColor());
                            mPaint.setStyle(Paint.Style.FILL);
                            canvas.drawRect(fitrect, mPaint, true, false, barcodeHolder.getBackgroundColor());
                            mPaint.setColor(barcodeHolder.getBarColor());
                            mPaint.setStyle(Paint.Style.STROKE);
                            canvas.drawRect(fitrect, mPaint, true, true, barcodeHolder.getBackgroundColor());
                            mPaint.setStyle(Paint.Style.FILL); // unstroke
                            break;
                        case 2:
                            // lozenge
                            mPaint.setColor(barcodeHolder.getBarColor());
                            canvas.drawRect(fitrect, mPaint, true, true, barcodeHolder.getBackgroundColor());
                            mPaint.setColor(barcodeHolder.getBackgroundColor());
                            break;
                        case 3:
                            // flash
                            mPaint.setColor(barcodeHolder.getBackgroundColor());
                            mPaint.setStyle(Paint.Style.FILL);
                            canvas.drawRect(fitrect, mPaint, true, true, barcodeHolder.getBackgroundColor());
                            mPaint.setColor(barcodeHolder.getBarColor());
                            break;
                    }
                    mPaint.setTextAlign(Paint.Align.CENTER);
                    // With CENTER alignment, left plus half the width is the x position; the first
                    // baseline sits one text height plus a pen below the top.
                    int startX = (fitrect.right - fitrect.left) / 2;
                    fitrect.bottom -= PEN_SIZE * 2;
                    canvas.drawText(desc1, fitrect.left + startX, fitrect.top + desc_bounds.height() + PEN_SIZE,
							mPaint, Settings.getInstance().getDescriptionFont());
                    if (desc2.length() > 0) {
                        for (int loop = 0; loop < 3; loop++) {
                            // The second line is up to three sizes smaller and sits on
                            // fitrect.bottom.
                            if (mPaint.getTextSize() > 1) mPaint.setTextSize(mPaint.getTextSize() - 1);
                        }
                        canvas.drawText(desc2, fitrect.left + startX, fitrect.bottom,
								mPaint, Settings.getInstance().getDescriptionFont());

                    }
                    // mPaint is shared, so alignment goes back to LEFT for later drawing.
                    mPaint.setTextAlign(Paint.Align.LEFT);
				}

			}
		}
		svg.endDoc();
        if (rotated) {
            // restore back from doing landscape change
            c.restore();
        }
        // True only when the measuring pass counted at least one bar.
        return (pass1count > 0);
	}

	void drawBar(CanvasWrapper c, int startX, int startY, int endY) {
		// Antialiasing is off so adjacent one-pixel lines merge into a solid bar; the finally
		// block turns it back on even if drawing throws.
		mPaint.setAntiAlias(false);
		try {
			for (int loop = 0; loop < PEN_SIZE; loop++)
				c.drawLine(startX + loop, startY, startX + loop, endY, mPaint);
		} finally {
			mPaint.setAntiAlias(true);
		}
	}

	/** Get text bounds; a null string is treated as empty. */
	Rect getTextBounds(String s) {
		if (s == null) {
			s = "";
		}
		Rect bounds = new Rect();
		try {
			mPaint.getTextBounds(s, 0, s.length(), bounds);
			// add on high/low chars
			Rect temp = new Rect();
			// The bottom takes the deeper descent of the text and a fixed sample string, so lines
			// without descenders still get room below the baseline; the top keeps the larger of
			// the two top values.
			mPaint.getTextBounds("abcdefghijklmnopqrstuvwxyz|@,`A^", 0, 32, temp);
			bounds.top = Math.max(temp.top, bounds.top);
			bounds.bottom = Math.max(temp.bottom, bounds.bottom);
		} catch (NullPointerException e) {
			bounds.left = 0;
			bounds.right = 0;
			bounds.top = 0;
			bounds.bottom = 0;
		}
		return bounds;
	}

	private void paintError(CanvasWrapper canvas, Barcode barcodeHolder, Rect rect) {
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
		canvas.drawRect(rect, mPaint, true, true, Color.WHITE);

        mPaint.setColor(Color.RED);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTypeface(Typeface.MONOSPACE);
        mPaint.setTextSize(Math.max(10, PEN_SIZE * 5));

        // best line is dependant on # lines
		String barcode = barcodeHolder.getBarcode();
        // The first line is the barcode and the following lines are the lines of the error text.
        String[] lines = (barcode + "\n" + mLastError).split("\n");
        Rect widestBounds = new Rect();
		String widestLine =  "";
		for(String s : lines) {
    		Rect lineBounds = getTextBounds(s);
			if(widestBounds.width() < lineBounds.width()) {
				widestBounds = lineBounds;
				widestLine = s;
			}
		}

		// Nothing is drawn when every line is empty.
		if(widestLine.length() == 0) return;

        {
            // adjust to font size
            int onePercent = rect.width() / 100;
            // Grows the text until the widest line reaches 75% of the width, e.g. 400 px wide
            // gives 4 * 75 = 300; under 100 px the target is 0 and the loop is skipped.
            int wantedsize = onePercent * 75;
            while (wantedsize > widestBounds.width()) {
                mPaint.setTextSize(mPaint.getTextSize() + 1);
                widestBounds = getTextBounds(widestLine);
            }
        }

        int startX = rect.width() / 2;
        {
            int curr = 0;
			for(String s : lines) {
				// Each baseline moves down by the widest line's height plus a pen.
				curr += widestBounds.height() + PEN_SIZE;
				canvas.drawText(s, startX, curr, mPaint, Typeface.MONOSPACE);
			}
        }
	}
}
