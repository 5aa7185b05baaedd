/*
 * Holds a single static check that forwards to SlideshowBackendUtil and adds no state or logic of
 * its own.
 */
package com.calrato.android.slideshowbackend;

import android.content.Context;

/**
 * Network checks the ops run before they go to the app service.
 */
public class NetworkUtils {

    /**
     * Whether Android reports an active network; see SlideshowBackendUtil.isNetworkAvailable.
     */
    public static boolean networkIsAvailable(Context context) {
        return SlideshowBackendUtil.isNetworkAvailable(context);
    }
}
