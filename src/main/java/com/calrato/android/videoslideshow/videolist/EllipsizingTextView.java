/*
 * Sets end ellipsizing once when the view is inflated from XML, so the truncation needs no setting
 * in the layout.
 */
package com.calrato.android.videoslideshow.videolist;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text ends with "…" on its last line when it runs past its maximum number of
 * lines (setMaxLines).
 */
public class EllipsizingTextView extends TextView {

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEllipsize(TextUtils.TruncateAt.END);
    }
}
