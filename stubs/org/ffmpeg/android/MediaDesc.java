/*
 * Small working replacement for the media description of the Android ffmpeg library, which can't
 * be had here: the public fields its callers read and write.
 */
package org.ffmpeg.android;

public class MediaDesc {
    public String path;
    /** Seconds, as a decimal string. */
    public String startTime;
    /** Seconds, as a decimal string. */
    public String duration;
    public String audioCodec;
    /** Bits per second. */
    public int audioBitrate;
}
