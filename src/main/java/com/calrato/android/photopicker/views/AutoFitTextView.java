/*
 * Scales the font of a TextView so its text fills the view width, minus a padding fraction,
 * clamped between optional minimum and maximum sizes. The resize runs only from onSizeChanged, so
 * changing the text alone does not refit it.
 */
package com.calrato.android.photopicker.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoFitTextView extends TextView {
	 
    /**
     * Float.MIN_VALUE and Float.MAX_VALUE leave the size unclamped until a setter is called.
     */
    private float minTextSize = Float.MIN_VALUE;
    private float maxTextSize = Float.MAX_VALUE;
    private float paddingPercentage = .1f;
 
    public AutoFitTextView(final Context context, final AttributeSet attrs) {
    	super(context, attrs);
    }
 
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
    	this.resizeText();
    }
    
    /** Enables/Sets the minimum font size. */
    public void setMinTextSize(float minTextSize) {
        this.minTextSize = convertDipToPixels(minTextSize);
    }
    
    /** Enables/Sets the maximum font size. */
    public void setMaxTextSize(float maxTextSize) {
    	this.maxTextSize = convertDipToPixels(maxTextSize);
    }
    
    public void setPaddingPercentage(float paddingPercentage) {
    	this.paddingPercentage = paddingPercentage;
    }
    
    /**
     * Rounds to the nearest pixel: 10 dips at density 2.0 gives 20.5, which truncates to 20.
     */
    public int convertDipToPixels(float dips) {
    	return (int) (dips * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Scales the text size so the text fits the view width */
    private void resizeText() {
        String text = getText().toString();        
        float textWidth = getPaint().measureText(text);
        // Empty text measures 0, so nothing is resized.
        if (textWidth <= 0) {
            return;
        }
        
        float scaleRatio = (float) getWidth() / textWidth;
        
        // Single-line text already within 1% of the width is left alone, which avoids repeated
        // tiny resizes.
        if ((getLineCount() <= 1) && ((scaleRatio > .99f) && (scaleRatio < 1.01f))) {
        	return;
        }
        
        float newTextSize = getTextSize()*scaleRatio;
        // Example: a width of 200 with text measuring 250 gives a ratio of 0.8, so a size of 40
        // becomes 32, then 28.8 px after the default 10% padding.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, (newTextSize)*(1-paddingPercentage));
        
        // The clamp applies after padding, so minTextSize can override it.
        if(getTextSize() < minTextSize) {
        	setTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize);
		} else if (getTextSize() > maxTextSize) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
		}
    }
}
