/*
 * A VideoView subclass with only the constructor that layout inflation needs; every behaviour is
 * VideoView's own.
 */
package com.calrato.android.videoslideshow.videolist;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The preview's video view. It keeps VideoView's own measuring, which fits the video into the
 * space the layout gives it at the video's aspect ratio.
 */
public class CustomVideoView extends VideoView {

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
