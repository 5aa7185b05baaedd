/*
 * A VideoView whose measured size is fixed by setDimensions rather than by layout constraints or
 * the video's own size.
 */
package com.calrato.android.videoslideshow;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.calrato.android.ANLog;

public class ResizableVideoView extends VideoView {
	
	private int		mForceHeight	= 0;
	private int		mForceWidth	= 0;
	
	public ResizableVideoView(Context context) {
		super(context);
	}
	
	public ResizableVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public ResizableVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public void setDimensions(int w, int h) {
		mForceHeight = h;
		mForceWidth = w;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		ANLog.info("onMeasure");
		// The measure specs are ignored. Until setDimensions is called the view measures 0 by 0,
		// and setDimensions alone does not request a new layout.
		setMeasuredDimension(mForceWidth, mForceHeight);
	}
}
