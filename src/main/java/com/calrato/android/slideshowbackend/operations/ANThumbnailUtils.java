/*
 * Wraps the platform video thumbnail call so that any exception it throws is logged with the path
 * and turned into a null result.
 */
package com.calrato.android.slideshowbackend.operations;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import com.calrato.android.ANLog;

/**
 * Thumbnails of local media files.
 */
public class ANThumbnailUtils {

    /**
     * A frame of the video as a thumbnail.
     *
     * @param path The video file.
     * @param kind MediaStore.Images.Thumbnails.MINI_KIND or MICRO_KIND.
     * @return The thumbnail, or null if the video can't be read.
     */
    public static Bitmap fetchVideoThumbnail(String path, int kind) {
        Bitmap thumbnail = null;
        try {
            // The platform call can itself return null for a file it cannot decode, so callers
            // must handle null in either case.
            thumbnail = ThumbnailUtils.createVideoThumbnail(path, kind);
        } catch (Exception e) {
            ANLog.warn("Could not make a thumbnail of " + path + ": " + e);
        }
        return thumbnail;
    }
}
