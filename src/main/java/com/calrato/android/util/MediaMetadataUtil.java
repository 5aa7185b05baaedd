package com.calrato.android.util;

import android.media.MediaMetadataRetriever;

import com.calrato.android.ANLog;

public class MediaMetadataUtil {

    /**
     * MetaData key value of video rotation, extracted using mediaMetadataRetriever
     */
    public static final int METADATA_KEY_VIDEO_ROTATION = 24;

    /**
     * Obtain the recording rotation information from a footage.
     * @param footagePath the footage file path to extract rotation info.
     * @return orientation in degree. Will return 0 if failed to extract.
     */
    public static synchronized float getFootageRotationInDegree(String footagePath) {
        float rotation = 0;
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        try {
            metadataRetriever.setDataSource(footagePath);
            rotation = Float.parseFloat(metadataRetriever.extractMetadata(METADATA_KEY_VIDEO_ROTATION));
        } catch (Exception e) {
            ANLog.err("Failed to extract rotation from footage Metadata from path: " + footagePath, e);
        } finally {
            try {
                metadataRetriever.release();
            } catch (Exception e) {
                ANLog.warn("Failed to close MediaMetadataRetriever. Footage path: " + footagePath);
            }
        }
        return rotation;
    }

}
