/*
 * Image view that draws a gray 4-pixel border and, when selected is true, the shared checkBMP
 * bitmap scaled into its lower-right quarter.
 */
package com.calrato.android.photopicker.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.ImageView;

public class ImageSelectView extends ImageView {
	private Paint paint = new Paint();
	public boolean selected;
	/**
	 * Must be assigned before any instance is built, because the constructor reads its width and
	 * height into the shared src rect.
	 */
	public static Bitmap checkBMP = null;
	private static Rect src = null;

	public ImageSelectView(final Context context, final boolean selected) {
		super(context);
		src = new Rect(0, 0, checkBMP.getWidth(), checkBMP.getHeight());
		this.selected = selected;
		this.setPadding(0,0,0,0);
	}

    @Override
    protected void onDraw(final Canvas canvas) {
    	super.onDraw(canvas);
    	
    	// draw the border
    	this.paint.setColor(0xFF808080);
    	this.paint.setStyle(Paint.Style.STROKE);
    	this.paint.setStrokeWidth(4);
		canvas.drawRect(new Rect(0, 0, this.getWidth(), this.getHeight()), this.paint);
		
    	if (this.selected) {
    		// draw the check mark in the lower right corner.
        	final int w = this.getWidth();
        	final int h = this.getHeight();        	
    		// Example: a 100 by 100 view gives a destination of (50, 50, 100, 100), the
    		// bottom-right quarter.
    		final Rect dst = new Rect(w/2, h/2, w, h);
    		canvas.drawBitmap(checkBMP, src, dst, this.paint);
    	}
    }
}
