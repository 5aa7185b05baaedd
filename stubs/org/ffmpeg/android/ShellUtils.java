/*
 * Small working replacement for the shell helpers of the Android ffmpeg library, which can't be
 * had here: only the callback that FfmpegController hands the command's output to.
 */
package org.ffmpeg.android;

public class ShellUtils {

    public interface ShellCallback {
        /** One line of the command's output (stdout and stderr merged). */
        void shellOut(String shellLine);

        /** Called once the command has exited, before execFFMPEG returns. */
        void processComplete(int exitValue);
    }
}
