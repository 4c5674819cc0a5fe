/*
 * A SurfaceView that draws the held Barcode or, when its text is null or blank, a white fill with
 * the app icon centred on it. The surface callbacks track whether a surface exists, and
 * paintBarcode only invalidates while it does, so all drawing happens in onDraw. The icon is
 * decoded once and cached, and it is recycled, along with any barcode bitmap, when the surface is
 * destroyed.
 */
package uk.co.norlatix.barcodearchitect.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import uk.co.norlatix.barcodearchitect.R;
import uk.co.norlatix.barcodearchitect.barcode.Barcode;

public class BarcodeSurfaceView extends SurfaceView implements SurfaceHolder.Callback{

    private boolean mSurfaceOK;
    private Bitmap mDefaultIcon = null;
    private Bitmap mBarcodeBitmap = null;
    private Barcode mBarcode;
    private final Rect mBoundsRect;
    private final Paint mPaint;

    public BarcodeSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        holder.setFormat(PixelFormat.TRANSPARENT);
        // SurfaceView skips onDraw by default; without this call, neither the barcode nor the
        // placeholder would ever be painted.
        setWillNotDraw(false);

        // Starts with an empty Barcode so onDraw never dereferences null, and setBarcode ignores
        // null to keep it that way.
        mBarcode = new Barcode();

        mBoundsRect = new Rect();
        mPaint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mBarcode.getBarcode() != null && mBarcode.getBarcode().trim().length() > 0) {
            mBarcode.paint(canvas);

        } else {

            // left and top stay 0 from the new Rect, so setting right and bottom makes the
            // rectangle cover the whole view.
            mBoundsRect.right = getWidth();
            mBoundsRect.bottom = getHeight();
            mPaint.setColor(Color.WHITE);
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(mBoundsRect, mPaint);

            Bitmap icon = defaultIcon();
            if (icon != null) {
                // Centres with integer division: in a 400x300 view, a 300x300 icon lands at x =
                // 200 - 150 = 50 and y = 150 - 150 = 0.
                canvas.drawBitmap(icon, mBoundsRect.right / 2 - icon.getWidth() / 2, mBoundsRect.bottom / 2 - icon.getHeight() / 2, mPaint);
            }
        }
    }

    private Bitmap defaultIcon()
    {
        // A cached icon is reused until surfaceDestroyed recycles it and clears the field, which
        // forces a fresh decode here.
        if (mDefaultIcon != null && !mDefaultIcon.isRecycled())
        {
            return mDefaultIcon;
        }

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.barcode_architect);

        if (bitmap != null) {

            int maxSize = Math.min(getWidth(), getHeight());
            // maxSize is the view's shorter side. If either icon side exceeds it, the icon is
            // scaled to a maxSize square, so a 500x400 icon in a 400x300 view becomes 300x300 and
            // loses its aspect ratio.
            if (bitmap.getWidth() > maxSize || bitmap.getHeight() > maxSize)
            {
                // resize
                mDefaultIcon = Bitmap.createScaledBitmap(bitmap, maxSize, maxSize, true);
            } else {
                mDefaultIcon = Bitmap.createBitmap(bitmap);
            }

            return mDefaultIcon;
        }

        return null;
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
    {
        paintBarcode();

    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder)
    {
        mSurfaceOK = true;
        paintBarcode();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder)
    {
        mSurfaceOK = false;

        // clean up saved bitmaps to free up some memory
        if (mDefaultIcon != null) {
            mDefaultIcon.recycle();
            mDefaultIcon = null;
        }

        if (mBarcodeBitmap != null) {
            mBarcodeBitmap.recycle();
            mBarcodeBitmap = null;
        }
    }

    public void paintBarcode()
    {
        // Before surfaceCreated or after surfaceDestroyed, the request is dropped rather than
        // queued.
        if (!mSurfaceOK) {
            return;
        }

        invalidate();
    }

    public Barcode getBarcode()
    {
        return mBarcode;
    }

    public void setBarcode(Barcode b)
    {
        if(b != null)
            mBarcode = b;
    }
}
