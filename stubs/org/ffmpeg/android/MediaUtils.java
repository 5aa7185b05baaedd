/*
 * Small working replacement for the media helpers of the Android ffmpeg library, which can't be
 * had here. The duration is read with the machine's ffprobe.
 */
package org.ffmpeg.android;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class MediaUtils {

    /** The container's duration in seconds, or 0 when it can't be read. */
    public static double getVideoDuration(String path) {
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "default=noprint_wrappers=1:nokey=1", path).redirectErrorStream(true).start();
            process.getOutputStream().close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String line = reader.readLine();
            reader.close();
            if (process.waitFor() != 0 || line == null) {
                return 0;
            }
            return Double.parseDouble(line.trim());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }
}
