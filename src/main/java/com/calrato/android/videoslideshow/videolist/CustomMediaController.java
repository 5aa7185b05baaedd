/*
 * MediaController subclass that adds only a constructor taking just a context.
 */
package com.calrato.android.videoslideshow.videolist;

import android.content.Context;
import android.widget.MediaController;

public class CustomMediaController extends MediaController {

    public CustomMediaController(Context context) {
        super(context);
    }
}
