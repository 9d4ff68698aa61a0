/*
 * Renders the ImageView's drawable through an alpha mask that subclasses supply from getBitmap.
 * onDraw paints the drawable into an offscreen ARGB_8888 bitmap the size of the view, composites
 * the mask over it with DST_IN, and draws the result. The masked result is held weakly and the
 * mask strongly, so both are reused across frames. invalidate discards the result and recycles the
 * mask, so both are rebuilt on the next draw. In the layout editor it draws as a plain ImageView.
 */
package com.calderio.mkh.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public abstract class BaseImageView extends ImageView {
    private static final String logTag = BaseImageView.class.getSimpleName();

    /**
     * DST_IN keeps the drawn image only where the mask has alpha, scaled by that alpha, so a mask
     * pixel with alpha 0 leaves the result transparent there.
     */
    private static final Xfermode dstInXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

    protected Context context;
    /**
     * Weak, so the masked bitmap can be reclaimed under memory pressure; onDraw then rebuilds it
     * from the drawable.
     */
    private WeakReference<Bitmap> cachedResult;
    private Bitmap cachedMask;
    private Paint paint;

    public BaseImageView(Context context) {
        super(context);
        init(context);
    }

    public BaseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BaseImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public abstract Bitmap getBitmap();

    @Override
    public void invalidate() {
        cachedResult = null;
        // The field keeps the recycled bitmap, and onDraw's isRecycled check is what triggers a
        // fresh getBitmap call.
        if (cachedMask != null) cachedMask.recycle();
        super.invalidate();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        if (!isInEditMode()) {
            // Drawing happens on a separate layer, and the finally block restores it even when
            // drawing throws.
            int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
            try {
                Bitmap workingBitmap = cachedResult != null ? cachedResult.get() : null;
                if (workingBitmap == null || workingBitmap.isRecycled()) {
                    Drawable drawable = getDrawable();
                    if (drawable != null) {
                        workingBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas workingCanvas = new Canvas(workingBitmap);
                        drawable.setBounds(0, 0, getWidth(), getHeight());
                        drawable.draw(workingCanvas);

                        if (cachedMask == null || cachedMask.isRecycled()) {
                            cachedMask = getBitmap();
                        }
                        // reset returns the shared paint to defaults before the mask pass.
                        paint.reset();
                        paint.setFilterBitmap(false);
                        paint.setXfermode(dstInXfermode);
                        workingCanvas.drawBitmap(cachedMask, 0, 0, paint);
                        cachedResult = new WeakReference<Bitmap>(workingBitmap);
                    }
                }
                if (workingBitmap != null) {
                    // Back to normal source-over, so the finished bitmap is drawn onto the view
                    // instead of masking it.
                    paint.setXfermode(null);
                    canvas.drawBitmap(workingBitmap, 0, 0, paint);
                }
            } catch (Exception ex) {
                System.gc();
                Log.e(logTag, String.format("Failed to draw, Id :: %s. Error occurred :: %s", getId(), ex.toString()));
            } finally {
                canvas.restoreToCount(saveCount);
            }
        } else {
            super.onDraw(canvas);
        }
    }
}
