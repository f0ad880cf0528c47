/*
 * Picasso transformation that runs the same steps as ConigriCropCircleBitmapProcessor: corner
 * rounding scaled by a 0-10 radius, a colored border, then an optional transparent margin drawn as
 * a second border. The setters chain and must run before transform, since key reports their
 * values.
 */
package com.privenex.conigri.util;

import android.graphics.Bitmap;

import com.makeramen.roundedimageview.RoundedDrawable;
import com.squareup.picasso.Transformation;

public class ConigriCropCircleTransformation implements Transformation {

	public static final int DEFAULT_BORDER_COLOR = 0;
	private int mRadius = 0;
	private int mBorderWidth = 0;
	private int mBorderColor = DEFAULT_BORDER_COLOR;
	private int mMargin = 0;

	public ConigriCropCircleTransformation setRadius(int radius) {
		if (radius < 0 || radius > 10) {
			throw new IllegalArgumentException(
					"The radius may only have values \u200b\u200bbetween 0 and 10. " + radius
							+ " is set.");
		}
		this.mRadius = radius;
		return this;
	}

	public ConigriCropCircleTransformation setBorderWidth(int borderWidth) {
		this.mBorderWidth = borderWidth;
		return this;
	}

	public ConigriCropCircleTransformation setBorderColor(int borderColor) {
		this.mBorderColor = borderColor;
		return this;
	}

	public ConigriCropCircleTransformation setMargin(int margin) {
		this.mMargin = margin;
		return this;
	}

	@Override
	public Bitmap transform(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		// Example: with a shorter side of 99, 99/10 = 9, so radius 10 gives 9*10/2 = 45 px; the
		// integer division can drop up to 9 pixels of the side before scaling.
		float radius = (size/10 * mRadius) / 2f;
		Bitmap resultImage = RoundedDrawable.fromBitmap(bitmap).setOval(false).setCornerRadius(radius)
				.setBorderColor(mBorderColor).setBorderWidth(mBorderWidth)
				.toBitmap();

		// Picasso expects the source to be recycled when a different bitmap is returned; recycling
		// it when it is the same object would destroy the result.
		if (!bitmap.equals(resultImage)) {
			bitmap.recycle();
		}

		if (mMargin != 0) {
			// Add a transparent border as margin
			Bitmap transformed = resultImage;
			RoundedDrawable marginDrawable = RoundedDrawable.fromBitmap(transformed);
			marginDrawable.setOval(false);
			marginDrawable.setBorderColor(DEFAULT_BORDER_COLOR);
			marginDrawable.setBorderWidth(mMargin);
			resultImage = marginDrawable.toBitmap();

			if (!transformed.equals(resultImage)) {
				transformed.recycle();
			}
		}

		return resultImage;
	}

	@Override
	public String key() {
		return "circle(radius=" + mRadius + ", border=" + mBorderWidth + ", color=" + mBorderColor
				+ ", margin=" + mMargin + ")";
	}
}
