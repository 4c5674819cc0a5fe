/*
 * Builds an SVG document as text in memory, optionally wrapped in an HTML page, and writes it out
 * as file data. Callers start the document, which opens a default group, then draw rectangles,
 * text and lines inside groups, then end it. Drawing before the start or after the end is ignored.
 * Runs of adjacent lines with the same vertical span are merged into one rectangle, which is
 * written when a non-matching line arrives or when a group is closed with a paint. getXML finishes
 * the document if needed and adds the XML or HTML header.
 */
package uk.co.norlatix.barcodearchitect;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;

import java.io.PrintStream;

import uk.co.norlatix.barcodearchitect.fileIo.StringFileData;

public class SVGBuilder implements StringFileData {
    private final String newline = "\n";
    private StringBuilder mDocument;
    /**
     * Count of open g elements; endDoc closes this many so that every group is closed before the
     * root tag.
     */
    private int mGroups = 0;
    /**
     * Set by endDoc; together with mStarted, it gates every drawing method, so output is only
     * added between startDoc and endDoc.
     */
    private boolean mComplete = false;
    private boolean mStarted = false;

    /**
     * These four values are only used by the HTML wrapper built in getXML.
     */
    private String mTitle = "";
    private String mBarcode = "";
    private int mBodyColor = 0;
    private int mTextColor = 0;
    private boolean mHTMLWrapper;//Wrap SVG in HTML

    /**
     * Pending rectangle made from merged drawLine calls; it is meaningful only while mIsBufferOpen
     * is true.
     */
    private final Rect mBuffer = new Rect();
    private boolean mIsBufferOpen = false;
    /**
     * Appended to every coordinate and size written. A null unit becomes empty, leaving plain user
     * units.
     */
    private String mUnit = "px";

    public SVGBuilder() {
        init();
    }

    public SVGBuilder(final boolean html, final String scaleUnit) {
        init();

        mHTMLWrapper = html;
        mUnit = scaleUnit;
        if (mUnit == null) {
            mUnit = "";
        }
    }

    private void init() {
        mDocument = new StringBuilder();
    }

    private String encodeString(final String rawString) {
        return TextUtils.htmlEncode(rawString);
    }

    /**
     * Only the first call has effect. Width and height get the unit suffix, and the title and
     * description text are HTML-encoded.
     */
    public void startDoc(int width, int height, String title, String text, final String barcodeFormat, final int backgroundColor, final int textColor) {
        if (mStarted) {
            return;
        }

        mTitle = title;
        mBarcode = text;
        mBodyColor = backgroundColor;
        mTextColor = textColor;

        mDocument.append("<svg version=\"1.1\" id=\"svg_image\" ");
        mDocument.append(" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" ");
        mDocument.append(" width=\"").append(width).append(mUnit).append("\" ");
        mDocument.append(" height=\"").append(height).append(mUnit).append("\" ");
        mDocument.append(" xml:space=\"preserve\" >").append(newline);
        mDocument.append("<title>").append(encodeString(title)).append("</title>").append(newline);
        mDocument.append("<desc>").append(encodeString("Created with Barcode Architect: Barcode=" + mBarcode + ";Symbol=" + barcodeFormat)).append("</desc>").append(newline);

        // Must be set before the default group is opened, because startGroup returns early until
        // the document has started.
        mStarted = true;

        //Ensure there is 1 top level group to commit changes to
        //Start default (for lack of better name), default layer
        startGroup("layer1");
    }

    /**
     * Closes every open group, then the root element, and marks the document complete; drawing
     * calls made after this are ignored.
     */
    public void endDoc() {
        if (!mStarted) {
            return;
        }

        //Ensure all groups are closed
        while (mGroups > 0) {
            // With a null paint, endGroup only closes the tag and does not flush the line buffer.
            endGroup(null);
        }

        mDocument.append("</svg>");
        mComplete = true;
    }

    public void startGroup(String name) {
        if (mComplete || !mStarted) {
            return;
        }

        mDocument.append("<g id=\"").append(encodeString(name)).append("\">").append(newline);
        mGroups++;
    }

    /**
     * Flushing before the closing tag puts the merged line rectangle inside the group being
     * closed. Calls beyond the number of open groups add nothing.
     */
    public void endGroup(Paint paint) {
        if (mComplete || !mStarted) {
            return;
        }
        if (paint != null) {
            flushLineBuffer(paint);
        }
        if (mGroups <= 0) {
            return;
        }

        mDocument.append("</g>").append(newline);
        mGroups--;
    }

    /**
     * Colour becomes six hex digits with alpha dropped. Bold and italic come from the paint's
     * typeface, which must be non-null. CENTER alignment maps to middle, RIGHT to end, and
     * anything else to start.
     */
    public void drawText(String text, int x, int y, Paint paint, Typeface baseFont) {
        if (mComplete || !mStarted) {
            return;
        }

        final float textSize = paint.getTextSize();
        final CharSequence textColor = HelperMethods.getHexColorString(paint.getColor());

        final Typeface paintFont = paint.getTypeface();
        final String boldValue = (paintFont.isBold() ? " font-weight=\"bold\"" : "");
        final String italicValue = (paintFont.isItalic() ? " font-style=\"italic\"" : "");
        final String alignment = " text-anchor=\"" + (paint.getTextAlign().equals(Paint.Align.CENTER) ? "middle" : (paint.getTextAlign().equals(Paint.Align.RIGHT) ? "end" : "start")) + "\"";

        String fontFamily = "Courier, monospace";
        //Monospace unless the base font is sans serif or serif and neither font is a default one
        if (!baseFont.equals(Typeface.DEFAULT) && !paintFont.equals(Typeface.DEFAULT_BOLD)) {
            if (baseFont.equals(Typeface.SANS_SERIF)) {
                fontFamily = "Verdana, Arial, sans-serif";
            } else if (baseFont.equals(Typeface.SERIF)) {
                fontFamily = "Georgia, Times, 'Times New Roman', serif";
            }
        }

        // The float text size is written with the unit, for example 12.0px.
        mDocument.append("<text x=\"").append(x).append(mUnit).append("\" y=\"").append(y).append(mUnit).append("\" fill=\"#").append(textColor).append("\" ").append(boldValue).append(italicValue).append(alignment).append("").append(" font-family=\"").append(fontFamily).append("\" font-size=\"").append(textSize).append(mUnit).append("\">");
        mDocument.append(encodeString(text));
        mDocument.append("</text>").append(newline);
    }

    /**
     * FILL style gives a fill from the paint. STROKE gives a stroke from the paint and a fill from
     * fillBackground. Any other style writes neither attribute, leaving the SVG default fill.
     */
    public void drawRect(Rect rect, Paint paint, int fillBackground) {
        if (mComplete || !mStarted) {
            return;
        }

        String fill;
        if (paint.getStyle() == Paint.Style.FILL) {
            fill = " fill=\"#" + HelperMethods.getHexColorString(paint.getColor()) + "\"";
        } else {
            fill = "";
        }

        String stroke;
        if (paint.getStyle() == Paint.Style.STROKE) {
            stroke = " stroke=\"#" + HelperMethods.getHexColorString(paint.getColor()) + "\"";
            fill = " fill=\"#" + HelperMethods.getHexColorString(fillBackground) + "\"";
        } else {
            stroke = "";
        }

        // Width and height come from the Rect, whose right and bottom edges are exclusive.
        mDocument.append("<rect x=\"" + rect.left + mUnit + "\" y=\"" + rect.top + mUnit + "\"" + stroke + fill + " width=\"" + rect.width() + mUnit + "\" height=\"" + rect.height() + mUnit + "\" />").append(newline);
    }

    /**
     * A line is absorbed when it has the buffer's top and bottom and starts at the buffer's
     * current right edge, widening the buffer by one. For example, lines at x=5, 6 and 7 from y=0
     * to 40 give left 5, then right 6, 7 and 8, written as a rectangle at x=5 with width 3. A
     * non-matching line flushes the buffer using that line's paint.
     */
    public void drawLine(int x, int y, int x1, int y1, Paint paint) {
        if (mComplete || !mStarted) {
            return;
        }

        //Extend the buffered rectangle if this line directly follows it, otherwise write it out
        if (mIsBufferOpen) {
            if (mBuffer.top == y && mBuffer.bottom == y1 && mBuffer.right == x) {
                mBuffer.right++;
            } else {
                flushLineBuffer(paint);
            }
        }

        if (!mIsBufferOpen) {
            mBuffer.top = y;//Get the top/bottom to check for future line
            mBuffer.bottom = y1;
            mBuffer.left = x;
            // One is added because a Rect's right edge is exclusive, so a line at a single x is
            // one unit wide.
            mBuffer.right = x1 + 1;
            mIsBufferOpen = true;
        }
    }

    /**
     * Writes the pending rectangle and closes the buffer; it does nothing when no buffer is open.
     */
    private void flushLineBuffer(Paint paint) {
        if (mComplete || !mStarted) {
            return;
        }
        if (mIsBufferOpen) {
            // A zero-width buffer is widened to one unit so that it still draws.
            if (mBuffer.width() == 0) {
                mBuffer.right++;
            }

            //We have an initial line, register SVG
            drawRect(mBuffer, paint, 0);
            mIsBufferOpen = false;
        }
    }

    /**
     * If startDoc was never called, this writes a 0 by 0 document titled ERROR. An unfinished
     * document is ended here, so later drawing is ignored. Each call builds a new wrapper around
     * the same document text.
     */
    public StringBuilder getXML() {
        //Auto finish Document (we don't need to be perfect)
        if (!mStarted) {
            startDoc(0, 0, "ERROR", "ERROR", "ERROR", Color.WHITE, Color.RED);
        }
        if (!mComplete && mStarted) {
            endDoc();
        }

        StringBuilder mSVG = new StringBuilder();

        // Page colours come from the values stored by startDoc. A conditional comment for older
        // browsers hides the container and shows an error message and the barcode text instead.
        if (mHTMLWrapper) {

            mSVG.append("<!DOCTYPE html>").append(newline);
            mSVG.append("<html><head>").append(newline);
            mSVG.append("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge,chrome=1\" />").append(newline);
            mSVG.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />").append(newline);
            mSVG.append("<meta name=\"description\" content=\"" + encodeString("Created with Barcode Architect: Barcode=" + mBarcode) + "\" />").append(newline);
            mSVG.append("<meta name=\"author\" content=\"Barcode Architect\" />").append(newline);
            mSVG.append("<meta name=\"viewport\" content=\"width=device-width,user-scalable=yes,initial-scale=1\" />").append(newline);
            mSVG.append("<title>" + encodeString(mTitle + " - " + mBarcode) + "</title>").append(newline);

            mSVG.append("<!-- Generator: Barcode Architect, SVG Export -->").append(newline);

            mSVG.append("<style type=\"text/css\">").append(newline);
            mSVG.append("body{background-color:#" + HelperMethods.getHexColorString(mBodyColor) + ";}").append(newline);
            mSVG.append("#container{background-color:#" + HelperMethods.getHexColorString(mBodyColor) + ";}").append(newline);
            mSVG.append("#foot{font-size:0.65em;color:#" + HelperMethods.getHexColorString(mTextColor) + ";text-align:center;}").append(newline);
            mSVG.append("#foot a:link{color:#" + HelperMethods.getHexColorString(mTextColor) + ";}").append(newline);
            mSVG.append("</style>").append(newline);

            mSVG.append("</head><body>").append(newline);

            mSVG.append("<!--[if lt IE 9]>");
            mSVG.append(newline);
            mSVG.append("<style type=\"text/css\">");
            mSVG.append(newline);
            mSVG.append("#container{display:none;}");
            mSVG.append(newline);
            mSVG.append("#error{background-color:#FFFFFF;color:#FF0000;text-align:center;font-size:2em;font-weight:bold;}");
            mSVG.append(newline);
            mSVG.append("#code{background-color:#FFFFFF;color:#000000;text-align:center;font-size:1em;}");
            mSVG.append(newline);
            mSVG.append("</style>");
            mSVG.append(newline);
            mSVG.append("<div id=\"error\">Your browser does not support embedding SVG images</div>");
            mSVG.append(newline);
            mSVG.append("<div id=\"code\">Barcode : " + encodeString(mBarcode) + "</div>");
            mSVG.append(newline);
            mSVG.append("<![endif]-->");
            mSVG.append(newline);
            mSVG.append("<div id=\"container\" title=\"" + encodeString(mBarcode) + "\">").append(newline);
            mSVG.append(mDocument);
            mSVG.append(newline);
            mSVG.append("</div>");
            mSVG.append(newline);
            mSVG.append("<div id=\"foot\">Created with <a href=\"http://play.google.com/store/apps/details?id=uk.co.norlatix.barcodearchitect\" rel=\"nofollow\">Barcode Architect</a> for Android&#8482;</div>").append(newline);
            mSVG.append("</body></html>");
            mSVG.append(newline);
        } else {
            // Plain output is an XML declaration, a generator comment and the SVG 1.1 doctype,
            // followed by the document.
            mSVG.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            mSVG.append(newline);
            mSVG.append("<!-- Generator: Barcode Architect, SVG Export -->");
            mSVG.append(newline);
            mSVG.append("<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" \"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">");
            mSVG.append(newline);
            mSVG.append(mDocument);
            mSVG.append(newline);
        }
        return mSVG;
    }

    /**
     * Returns true only when PrintStream.checkError, which also flushes the stream, reports no
     * error after printing.
     */
    @Override
    public boolean writeFileData(final PrintStream writer) {
        final StringBuilder data = getXML();
        if (data == null) {
            return false;
        }

        writer.print(data.toString());
        return !writer.checkError();
    }
}
