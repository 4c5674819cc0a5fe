/*
 * Sends each drawing call to an Android Canvas or to an SVGBuilder, chosen once by the output type
 * given at construction. In Canvas mode, group calls do nothing. In SVG mode, every call is
 * dropped when no builder was supplied.
 */
package uk.co.norlatix.barcodearchitect;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public class CanvasWrapper {
	/**
	 * Stored once in the constructor; each draw method checks it and uses exactly one of the two
	 * targets.
	 */
	public static enum OutputType {
        Canvas, SVG
    }

	private final SVGBuilder mSvg;

    private final Canvas mCanvas;
    private final OutputType mOutput;

    public CanvasWrapper(Canvas canvas, SVGBuilder svg, OutputType output) {
        
    	mSvg = svg;
        mCanvas = canvas;
        mOutput = output;
    }

    /**
     * The two flags let a caller draw a rectangle on only one of the outputs. svgFillColor is
     * passed to the builder, which uses it as the fill when the paint has stroke style.
     */
    public void drawRect(Rect rect, Paint paint, boolean drawOnCanvas, boolean drawInSvg, int svgFillColor) {
        if (mOutput == OutputType.Canvas) {
        	if (drawOnCanvas) {
                mCanvas.drawRect(rect, paint);
        	}
        } else {
        	if (drawInSvg && mSvg != null) {
        		mSvg.drawRect(rect, paint, svgFillColor);
        	}
        }
    }

    public void drawText(String text, int x, int y, Paint paint, Typeface typeface) {
        if (mOutput == OutputType.Canvas) {
            mCanvas.drawText(text, x, y, paint);
        } else {
        	if (mSvg != null) {
        		mSvg.drawText(text, x, y, paint, typeface);
        	}
        }
    }

    public void drawLine(int x, int y, int x1, int y1, Paint paint) {
        if (mOutput == OutputType.Canvas) {
        	mCanvas.drawLine(x, y, x1, y1, paint);
        } else {
        	if (mSvg != null) {
        		mSvg.drawLine(x, y, x1, y1, paint);
        	}
        }
    }

    public void startGroup(String name) {
    	if (mOutput == OutputType.SVG && mSvg != null) {
    		mSvg.startGroup(name);
        }
    }

    /**
     * The paint lets the builder flush its pending merged-line rectangle before the group is
     * closed.
     */
    public void endGroup(Paint paint) {
    	if (mOutput == OutputType.SVG && mSvg != null) {
    		mSvg.endGroup(paint);
        }
    }
}
