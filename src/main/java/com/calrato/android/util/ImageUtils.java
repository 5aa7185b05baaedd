/*
 * Static bitmap helpers for scaling to an exact size, unwrapping, tinting and rotating, with the
 * new bitmaps built by Matrix-driven Bitmap.createBitmap.
 */
package com.calrato.android.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class ImageUtils
{

	public static Drawable getResizedDrawable(Bitmap bitmap, int newWidth, int newHeight, Resources res) {

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		Matrix matrix = new Matrix();

		// Each axis is scaled independently, so the aspect ratio is not kept: resizing 200x100 to
		// 100x100 uses factors 0.5 and 1.0.
		float scaleWidth 	= ((float) newWidth) 	/ width;
		float scaleHeight 	= ((float) newHeight) 	/ height;

		matrix.postScale(scaleWidth, scaleHeight);

		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

		return new BitmapDrawable(res, resizedBitmap);
	}

	public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		Matrix matrix = new Matrix();

		float scaleWidth 	= ((float) newWidth) 	/ width;
		float scaleHeight 	= ((float) newHeight) 	/ height;

		matrix.postScale(scaleWidth, scaleHeight);

		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	}

	public static Bitmap getBitmap (Drawable drawable){

		// Throws ClassCastException for any drawable that is not a BitmapDrawable.
		return ((BitmapDrawable)drawable).getBitmap();
	}

	public static Drawable setTint(Drawable drawable, int color) {
		// Changes the passed drawable itself and returns it; SRC_ATOP paints the color only where
		// the drawable is not transparent.
		drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		return drawable;
	}

    /**
     * rotate the image, creating another bitmap with proper size.
     * Returns null if the passed in bitmap is null.
     */
    public static Bitmap rotate(Bitmap toRotate, float degrees) {
        Bitmap rotatedBitmap = null;
        if (toRotate != null) {
            Matrix matrix = new Matrix();
            // The modulo keeps the sign, so 450 becomes 90 and -90 stays -90. createBitmap sizes
            // the result to the rotated bounds, so a 200x100 source turned 90 degrees becomes
            // 100x200.
            matrix.postRotate(degrees % 360);

            int width = toRotate.getWidth();
            int height = toRotate.getHeight();
            rotatedBitmap = Bitmap.createBitmap(
                    toRotate, 0, 0, width, height, matrix, true);
        }
        return rotatedBitmap;
    }

}
