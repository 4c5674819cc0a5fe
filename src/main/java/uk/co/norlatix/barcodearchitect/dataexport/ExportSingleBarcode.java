/*
 * Produces one saved barcode as an image file, then copies it, shares it or registers it according
 * to the requested action. exportBarcode runs the steps in order: it checks storage permission,
 * renders the barcode from its database row at a size chosen by the action's option, saves it
 * through FileHandler, and hands the saved content to performExport. Each step reports back as a
 * string resource id, with -1 meaning permissions are being requested, so the caller handles a
 * single int. Once rendering has returned, the bitmap is recycled in a finally block whatever the
 * outcome.
 */
package uk.co.norlatix.barcodearchitect.dataexport;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import uk.co.norlatix.barcodearchitect.CanvasWrapper;
import uk.co.norlatix.barcodearchitect.PermissionsHelper;
import uk.co.norlatix.barcodearchitect.R;
import uk.co.norlatix.barcodearchitect.SVGBuilder;
import uk.co.norlatix.barcodearchitect.Settings;
import uk.co.norlatix.barcodearchitect.activity.BaseActivity;
import uk.co.norlatix.barcodearchitect.activity.ExportOrShareAction;
import uk.co.norlatix.barcodearchitect.barcode.Barcode;
import uk.co.norlatix.barcodearchitect.database.BarcodeRecord;
import uk.co.norlatix.barcodearchitect.database.DataBaseAccess;
import uk.co.norlatix.barcodearchitect.fileIo.FileContent;
import uk.co.norlatix.barcodearchitect.fileIo.FileContentHelper;
import uk.co.norlatix.barcodearchitect.fileIo.FileHandler;

public class ExportSingleBarcode
{
    /**
     * Returns -1 or a string resource id: either the success message from performExport or one of
     * the failure messages below.
     */
    public int exportBarcode(Activity activity, DataBaseAccess dba, ExportOrShareAction action)
    {
        // Checked before any bitmap is allocated.
        if ( PermissionsHelper.storagePermissionsNeeded( activity, action.isSharing(), PermissionsHelper.REQUEST_STORAGE_EXPORT_SINGLE ) )
        {
            return -1; // a return code to indicate stop execution, and request permissions
        }
        
        BarcodeData data;
        try
        {
            data = createBarcodeImage(activity, dba, action.rowID, action.option);
        }
        catch (OutOfMemoryError e)
        {
            return R.string.msg_unable_to_create_memory;
        }
        catch (Exception e)
        {
            return R.string.msg_unable_to_create;
        }

        try
        {

            // success is false when the row is missing or paint fails; a bitmap that was already
            // allocated is still recycled in the finally block.
            if (data.success)
            {
                FileContent content = saveImageToDisk(activity, action, data);
                if (content == null)
                {
                    return R.string.fh_not_created;
                }

                if (content.getSucceeded())
                {
                    return performExport(activity, action, data, content);
                }
                // The save failed, and the FileContent supplies its own message id.
                return content.getPopMessageId();
            }
            return R.string.msg_unable_to_create_bitmap;
        }
        finally
        {
            if (data.bmp != null)
            {
                data.bmp.recycle();
            }
        }
    }

    /**
     * Looks up the row, allocates a w by h ARGB_8888 bitmap at 4 bytes a pixel (option 4 needs
     * 1920*1280*4 = 9,830,400 bytes), and paints into both the bitmap and the SVG builder.
     */
    private BarcodeData createBarcodeImage(Activity activity, DataBaseAccess dba,
                                           int barcodeRowId, int sizeOption)
            throws OutOfMemoryError
    {
        int w;
        int h;

        // Fixed sizes are all 3:2. Option 5 uses the current display size, which follows the screen
        // orientation. Unknown options get 240x160.
        switch (sizeOption)
        {
            case 1:
                w = 480;
                h = 320;
                break;
            case 2:
                w = 720;
                h = 480;
                break;
            case 3:
                w = 960;
                h = 640;
                break;
            case 4:
            	w = 1920;
				h = 1280;
				break;
			case 5:
				//Device width	and height						
				DisplayMetrics displaymetrics = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				h = displaymetrics.heightPixels;
				w = displaymetrics.widthPixels;
				break;
            default:
                w = 240;
                h = 160;
        }

        //Try to create the bitmap
        BarcodeData data = new BarcodeData();

        //Try to retrieve the barcode by its ID
        BarcodeRecord record = dba.fetchDataByID(barcodeRowId);
        // A missing row returns success false with no bitmap, which exportBarcode reports as
        // msg_unable_to_create_bitmap.
        if (record != null)
        {
            Settings settings = Settings.getInstance();
            data.bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // The builder's flag is true only when the file type setting equals HTML5 exactly.
            data.svg = new SVGBuilder(settings.getFileType().equals("HTML5"),
                                      settings.getUnitIdentifier());
            data.barcode.populate(record, false);

            data.success = data.barcode.paint(data.bmp, data.svg,
                                              getOutputType());
        }
        else
        {
            data.success = false;
        }
        return data;
    }

    /**
     * The SVG and HTML5 file types paint as SVG, and any other setting paints to the canvas. The
     * string comparison is case-sensitive.
     */
    private CanvasWrapper.OutputType getOutputType()
    {
        CanvasWrapper.OutputType outputType = CanvasWrapper.OutputType.Canvas;
        if (Settings.getInstance().getFileType().equals("SVG")
                || Settings.getInstance().getFileType().equals("HTML5"))
        {
            outputType = CanvasWrapper.OutputType.SVG;
        }
        return outputType;
    }

    private FileContent saveImageToDisk(Activity activity, ExportOrShareAction action,
                                        BarcodeData data)
    {
        Resources resources = activity.getResources();
        String fileName;

        // Only the copy, share and export actions are handled. Any other action returns null,
        // which the caller reports as fh_not_created. For an export, row 12 gives a name part of
        // app name, "-", barcode text, "-12".
        switch (action.action)
        {
            case BaseActivity.COPY_CLIP_ID:
                fileName  = resources.getString(R.string.barcode_word);
                break;
            case BaseActivity.SHARE_ID:
                fileName  = resources.getString(R.string.barcode_word);
                break;
            case BaseActivity.EXPORT_ID:
                fileName = resources.getString(R.string.app_name) + "-" +
                        data.barcode.getBarcode() + "-" + action.rowID;
                break;
            default:
                return null;
        }

        // Both the bitmap and the SVG builder are passed, and FileHandler.getPrefImageType
        // supplies the image type.
        return FileHandler.saveToFile(activity, data.bmp, data.svg,
                                      data.barcode.getBarcode(), fileName,
                                      action.isSharing(), FileHandler.getPrefImageType());
    }

    /**
     * Runs the action on the saved content and returns the message id to show. For a share of
     * barcode 12345, the display name is the barcode word, a space and 12345, and the message is
     * the share word, 12345 and the vanity string joined with no separators added.
     */
    private int performExport(Activity activity, ExportOrShareAction action,
                              BarcodeData data, FileContent content)
    {
        switch (action.action)
        {
            case BaseActivity.COPY_CLIP_ID:
                return FileContentHelper.copyToClipBoard(activity, content,
                                                         data.barcode);
            case BaseActivity.SHARE_ID:
                Resources resources = activity.getResources();
                String barcodeWord = resources.getString(R.string.barcode_word);
                String msgTemplate = resources.getString(R.string.barcode_share_word) + data.barcode.getBarcode() +
                        resources.getString(R.string.app_vanity);
                content.setDisplayName(barcodeWord + " " + data.barcode.getBarcode());
                return FileContentHelper.shareFileWithOtherApps(activity, content,
                                                         msgTemplate);
            case BaseActivity.EXPORT_ID:
                // An export only registers the file with the media scanner, and the saved message
                // is returned whatever the scanner does.
                FileContentHelper.addFileToMediaScanner(activity, content);
                return R.string.msg_img_saved;
            default:
                return R.string.unknown_action;
        }
    }

    /**
     * Carries the render results between steps. barcode is final and filled in place, while bmp
     * and svg stay null until a row is found.
     */
    static class BarcodeData
    {
        boolean success = false;
        Bitmap bmp = null;
        SVGBuilder svg = null;
        final Barcode barcode = new Barcode();
    }
}
