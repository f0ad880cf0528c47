package com.privenex.conigri;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Three bars that turn from a hamburger (parameter 0) into a back arrow (parameter 1) while the
 * whole icon turns half a circle. flip reverses the turn, so closing the drawer (flip true,
 * parameter going from 1 to 0) keeps turning the same way instead of winding back.
 */
public class DrawerArrowDrawable extends Drawable {

    private static final float SIZE_DP = 24f;
    private static final float BAR_LENGTH_DP = 18f;
    private static final float BAR_GAP_DP = 5f;
    private static final float STROKE_DP = 2f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mSize;
    private final float mBarLength;
    private final float mBarGap;

    private float mParameter = 0f;
    private boolean mFlip = false;

    public DrawerArrowDrawable(Resources resources) {
        float density = resources.getDisplayMetrics().density;
        mSize = Math.round(SIZE_DP * density);
        mBarLength = BAR_LENGTH_DP * density;
        mBarGap = BAR_GAP_DP * density;
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.SQUARE);
        mPaint.setStrokeWidth(STROKE_DP * density);
    }

    public void setFlip(boolean flip) {
        mFlip = flip;
        invalidateSelf();
    }

    /**
     * @param parameter 0 draws the hamburger, 1 the arrow; values outside are clamped
     */
    public void setParameter(float parameter) {
        mParameter = Math.max(0f, Math.min(1f, parameter));
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float half = mBarLength / 2f;
        // Arrow head bars: from the tip back at 45 degrees, each half a bar long.
        float head = (float) (half * Math.cos(Math.PI / 4));
        float p = mParameter;

        canvas.save();
        canvas.translate(bounds.exactCenterX(), bounds.exactCenterY());
        // The arrow is drawn pointing right, so the half turn makes it point back (left).
        canvas.rotate(mFlip ? 360f - 180f * p : 180f * p);

        // top bar: (-half, -gap)..(half, -gap) becomes (half - head, -head)..(half, 0)
        canvas.drawLine(lerp(-half, half - head, p), lerp(-mBarGap, -head, p),
                half, lerp(-mBarGap, 0f, p), mPaint);
        // middle bar stays on the axis
        canvas.drawLine(-half, 0f, half, 0f, mPaint);
        // bottom bar mirrors the top bar
        canvas.drawLine(lerp(-half, half - head, p), lerp(mBarGap, head, p),
                half, lerp(mBarGap, 0f, p), mPaint);

        canvas.restore();
    }

    private static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }

    @Override
    public int getIntrinsicWidth() {
        return mSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return mSize;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
