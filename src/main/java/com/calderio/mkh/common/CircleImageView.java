/*
 * Supplies an opaque black oval filling the view's bounds as the mask for the base class, so the
 * image is drawn clipped to an ellipse, or to a circle when the view is square.
 */
package com.calderio.mkh.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

public class CircleImageView extends BaseImageView {
    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only alpha matters under DST_IN: it is full inside the oval and zero outside, with
     * anti-aliased edges blending between.
     */
    public static Bitmap createCircleBitmap(int width, int height) {
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        canvas.drawOval(new RectF(0, 0, width, height), paint);
        return output;
    }

    @Override
    public Bitmap getBitmap() {
        // Built from the current size on each call; the base class reuses it until invalidate
        // recycles it.
        return createCircleBitmap(getWidth(), getHeight());
    }
}
