/*
 * Renders the exported list as one self-contained HTML page: getHeader writes the document head,
 * inline styles and the table's heading row, getRow writes one table row per barcode, and
 * getFooter closes the table and the page. The image column appears only when mShowImages is set,
 * and then each barcode is drawn as inline SVG markup using the bitmap shared by the base class. A
 * second description column is added when that setting is on. The header and the rows each read
 * the setting separately, so the columns line up only while it stays the same for the whole
 * export.
 */
package uk.co.norlatix.barcodearchitect.dataexport;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;

import uk.co.norlatix.barcodearchitect.CanvasWrapper;
import uk.co.norlatix.barcodearchitect.ProgressCallback;
import uk.co.norlatix.barcodearchitect.SVGBuilder;
import uk.co.norlatix.barcodearchitect.Settings;
import uk.co.norlatix.barcodearchitect.barcode.Barcode;
import uk.co.norlatix.barcodearchitect.fileIo.FileHandler;

public class ExportListHTML extends ExportListBase
{
    public ExportListHTML(Cursor cursor, Boolean showImages,
                          ProgressCallback sender)
    {
        super(cursor, showImages, sender);
    }

    /**
     * Builds one table row ending in a line separator. The text fields go through htmlEncode, so
     * characters such as < and & in barcode data cannot break the markup.
     */
    @Override
    protected String getRow(Barcode barcode, Bitmap bmp)
    {
        StringBuilder data = new StringBuilder();

        data.append("<tr>");
        if (mShowImages)
        {
            data.append("<td><div class=\"bcimg\">");

            // With a null bitmap the image cell is written empty instead of drawn.
            if (bmp != null)
            {
                // A new builder per row keeps each row's SVG separate. The flag here is false,
                // while the single-barcode export passes true when the file type setting is HTML5.
                SVGBuilder svg = new SVGBuilder(false, Settings.getInstance().getUnitIdentifier());

                // Only the SVG text from paint is written into the page, not the bitmap's pixels.
                // A failed paint leaves the literal word error in the cell.
                if (barcode.paint(bmp,
                                  svg,
                                  CanvasWrapper.OutputType.SVG))
                {
                    data.append(svg.getXML());
                }
                else
                {
                    data.append("error");
                }
            }

            data.append("</div></td>");
        }

        // The cell order has to match the heading row: barcode, type (the symbol) and description.
        // Unlike the CSV rows, no date column is written.
        data.append("<td>");
        data.append(TextUtils.htmlEncode(barcode.getBarcode()));
        data.append("</td><td>");
        data.append(TextUtils.htmlEncode(barcode.getSymbol()));
        data.append("</td><td>");
        data.append(TextUtils.htmlEncode(barcode.getDescription()));
        data.append("</td>");

        Settings settings = Settings.getInstance();
        if (settings.getShowDesc2())
        {
            data.append("<td>");
            data.append(TextUtils.htmlEncode(barcode.getDescription2()));
            data.append("</td>");
        }

        data.append("</tr>");
        data.append(System.getProperty("line.separator"));

        return data.toString();
    }

    @Override
    protected String getHeader()
    {
        StringBuilder data = new StringBuilder();

        // Every header line ends with the platform line separator, so the file's line endings
        // follow the device.
        data.append("<!DOCTYPE html>" + System.getProperty("line.separator"));
        data.append("<html>" +
                "<head>" + System.getProperty("line.separator"));
        data.append("<meta http-equiv=\"X-UA-Compatible\" " +
                "content=\"IE=edge,chrome=1\" />" +
                System.getProperty("line.separator"));
        data.append("<meta http-equiv=\"Content-Type\" content=" +
                "\"text/html; charset=utf-8\" />" + System.getProperty(
                "line.separator"));
        data.append("<meta name=\"description\" content=\"Created with " +
                "Barcode Architect\" />" + System.getProperty("line.separator"));
        data.append("<meta name=\"author\" content=\"Barcode Architect\" />" +
                System.getProperty("line.separator"));
        data.append("<meta name=\"viewport\" content=" +
                "\"width=device-width,user-scalable=yes,initial-scale=1\"" +
                " />" + System.getProperty("line.separator"));
        data.append("<title>Saved Barcode List - Barcode Architect</title>" +
                System.getProperty("line.separator"));
        data.append("<!-- Generator: Barcode Architect -->" + System.getProperty(
                "line.separator"));
        data.append("<style type=\"text/css\">" + System.getProperty("line.separator"));

        //Common styles
        data.append("body{background-color:#FFFFFF;font-family:Verdana, Arial, sans-serif;}" +
                System.getProperty("line.separator"));
        data.append("#container{background-color:#FFFFFF;}" + System.getProperty("line.separator"));
        data.append("#foot{font-size:0.65em;color:#000000;text-align:center;}" +
                System.getProperty("line.separator"));
        data.append("#foot a:link{color:#0099CC;}" + System.getProperty("line.separator"));
        data.append("th{background-color:#33B5B5;}" + System.getProperty("line.separator"));
        data.append("table{border-spacing:0;border-collapse:collapse;border:1px solid #333333;}" +
                System.getProperty("line.separator"));
        data.append("th, td{border-bottom:1px solid #333333;padding-left:0.5em;padding-right:0.5em;}" +
                System.getProperty("line.separator"));

        data.append("</style>" + System.getProperty("line.separator"));
        data.append("</head>" +
                "<body>" + System.getProperty("line.separator"));

        // For the browsers that the conditional comment matches, these styles hide every image
        // cell and show a notice instead, because inline SVG is not displayed there. Other
        // browsers read the whole block as an ordinary HTML comment.
        if (mShowImages)
        {
            data.append("<!--[if lt IE 9]>" + System.getProperty("line.separator"));
            data.append("<style type=\"text/css\">" + System.getProperty("line.separator"));
            data.append(".bcimg{display:none;}" + System.getProperty("line.separator"));

            data.append("#error{background-color:#FFFFFF;color:#FF0000;" +
                    "text-align:center;font-weight:bold;padding:0.5em}" + System.getProperty(
                    "line.separator"));

            data.append("</style>" + System.getProperty("line.separator"));
            data.append("<div id=\"error\">Your browser does not support embedding SVG images</div>" +
                    System.getProperty("line.separator"));
            data.append("<![endif]-->" + System.getProperty("line.separator"));
        }

        // The container div and the table are opened here and left open for the rows; getFooter
        // closes them.
        data.append("<div id=\"container\" title=\"Barcode list\">");
        data.append("<table id=\"barcodetable\">");

        // The heading cells follow the same conditions as getRow, image first and second
        // description last.
        data.append("<tr>");
        if (mShowImages)
        {
            data.append("<th>Image</th>");
        }

        data.append("<th>Barcode</th>");

        data.append("<th>Type</th>");

        data.append("<th>Description</th>");

        Settings settings = Settings.getInstance();
        if (settings.getShowDesc2())
        {
            data.append("<th>Description 2</th>");
        }

        data.append("</tr>");
        data.append(System.getProperty("line.separator"));

        return data.toString();
    }

    @Override
    protected String getFooter()
    {
        // Closes the table, the container, the body and the html element in that order, with no
        // line separator after the final tag.
        return "</table>" +
                System.getProperty("line.separator") +
                "</div>" + System.getProperty("line.separator") +
                "<div id=\"foot\">Created with <a href=" +
                "\"http://play.google.com/store/apps/details?id=uk.co.norlatix.barcodearchitect\"" +
                " rel=\"nofollow\">Barcode Architect</a> for Android&#8482;</div>" +
                System.getProperty("line.separator") +
                "</body>" +
                "</html>";
    }
	
	/**
	 * Returns the HTML5 file type whatever mShowImages is, so both factory choices 0 and 1 report
	 * the same type.
	 */
	@Override
    public int getFileTypeId()
    {
        return FileHandler.FILE_TYPE_HTML5;
    }

}
