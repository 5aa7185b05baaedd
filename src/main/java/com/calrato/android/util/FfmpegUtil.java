/*
 * Runs an ffmpeg binary through the superclass's execFFMPEG to trim media and to read audio and
 * video metadata. The constructor first makes sure an architecture-specific binary is in
 * fileBinDir, reinstalling it from a raw resource when it is absent or has the wrong size. The
 * trim methods build an argument list that starts with ffmpegBin and return a MediaDesc for the
 * output. Metadata reads run ffmpeg -i with an InfoParser callback, which parses duration, audio
 * codec, bitrate and rotation from each output line into an ANAudioVideoMetadata. The caller polls
 * the parser until both duration and rotation have been seen or a timeout passes.
 */
package com.calrato.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import com.calrato.android.ANLog;
import com.calrato.android.featureconfig.DeviceSpecificConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.ffmpeg.android.FfmpegController;
import org.ffmpeg.android.MediaDesc;
import org.ffmpeg.android.R;
import org.ffmpeg.android.ShellUtils;

public class FfmpegUtil extends FfmpegController {

    private static final String FILENAME_EXTENSION_3GP = ".3gp";
    private static final String FFMPEG_FILENAME = "ffmpeg";
    @SuppressLint("NewApi") private static MediaMetadataRetriever metaData = new MediaMetadataRetriever();

    /**
     * Construction can throw IOException, because the binary check and install run inside it.
     */
    public FfmpegUtil(Context _context) throws IOException {
        super(_context, null);
        overwriteBinary();
    }

    private void overwriteBinary() throws FileNotFoundException, IOException {
        boolean overwriteNeeded = false;
        int id = 0;
        // The x86 check comes first: an architecture string ending in "86" picks ffmpeg_86.
        // Otherwise only API levels above 20 get ffmpeg_pie, so an ARM device on API 21 gets the
        // PIE build, while one on API 19 keeps whatever binary the superclass set up.
        if (DeviceSpecificConfig.architecture.endsWith("86")) {
            id = R.raw.ffmpeg_86;
            overwriteNeeded = true;
        } else if (android.os.Build.VERSION.SDK_INT > 20) {
            id = R.raw.ffmpeg_pie;
            overwriteNeeded = true;
        }
        if (overwriteNeeded) {
            AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(id);
            long assetLength = afd.getLength();
            File fileBin = new File(fileBinDir, FFMPEG_FILENAME);
            // Size is the only staleness check, so a file of the same length but with different
            // contents is left in place.
            if (!fileBin.exists() || fileBin.length() != assetLength) {
                synchronized (this) {
                    ANFFMPEGBinaryInstaller bi = new ANFFMPEGBinaryInstaller(mContext, fileBinDir);
                    bi.installFromPIEOrRawX86(id);
                }
            }
        }
    }

    /**
     * Re-encodes the input between mediaOut's startTime and duration, writing to mediaOut.path. It
     * returns null without running ffmpeg when either value is missing. Because -ss and -t come
     * before -i, both options apply to reading the input.
     */
    public MediaDesc transcodeAndTrim(MediaDesc mediaIn, MediaDesc mediaOut, ShellUtils.ShellCallback sc) throws IOException, InterruptedException {
        if (mediaOut.startTime == null || mediaOut.duration == null) {
            ANLog.info("Missing start time or duration");
            return null;
        }

        ArrayList<String> cmd = new ArrayList<String>();
        cmd.add(ffmpegBin);
        cmd.add("-y");

        //Trim timing as close to as possible
        double trimStartTime = (double) ((int) (Double.parseDouble(mediaOut.startTime) * 100)) / 100;
        cmd.add("-ss");
        cmd.add(Double.toString(trimStartTime));

        double trimDuration = (double) ((int) (Double.parseDouble(mediaOut.duration) * 100)) / 100;
        cmd.add("-t");
        cmd.add(Double.toString(trimDuration));

        cmd.add("-i");
        cmd.add(mediaIn.path);

        // Video Profile, options are [baseline, main, high]
        cmd.add("-vprofile");
        cmd.add("baseline");

        // Encoding speed preset
        cmd.add("-preset");
        cmd.add("veryfast");

        // Set amount of threads to be dynamically allocated
        cmd.add("-threads");
        cmd.add("0");

        // Allows ffmpeg to use experimental features
        cmd.add("-strict");
        cmd.add("-2");

        mediaOut.path.replaceAll("-", "_");
        cmd.add(mediaOut.path);

        super.execFFMPEG(cmd, sc);

        return mediaOut;
    }

    /**
     * Trims the media to its start time and duration (in seconds), copying the video stream without re-encoding.
     */
    public MediaDesc trim(MediaDesc mediaIn, String outPath, ShellUtils.ShellCallback sc) throws IOException, InterruptedException {
        if (mediaIn.startTime == null || mediaIn.duration == null) {
            ANLog.info("Missing start time or duration");
            return null;
        }

        ArrayList<String> cmd = new ArrayList<String>();
        cmd.add(ffmpegBin);

        //Trim timing as close to as possible
        double trimStartTime = (double) ((int) (Double.parseDouble(mediaIn.startTime) * 100)) / 100;
        // Putting -ss before -i makes it an input seek, while -t after -i limits the output
        // length.
        cmd.add("-ss");
        cmd.add(Double.toString(trimStartTime));

        cmd.add("-y");
        cmd.add("-i");
        String mediaPath = mediaIn.path;
        cmd.add(mediaPath);

        //Trim timing as close to as possible
        double trimDuration = (double) ((int) (Double.parseDouble(mediaIn.duration) * 100)) / 100;
        cmd.add("-t");
        cmd.add(Double.toString(trimDuration));

        // Avoids re-encoding of video so we can maintain quality
        cmd.add("-vcodec");
        cmd.add("copy");

        // A .3gp input gets its audio resampled to 44100 Hz, otherwise the audio
        // is copied without re-encoding so we can maintain quality
        if (mediaPath.endsWith(FILENAME_EXTENSION_3GP)) {
            cmd.add("-ar");
            cmd.add("44100");
        } else {
            cmd.add("-acodec");
            cmd.add("copy");
        }

        // Allows ffmpeg to use experimental features
        cmd.add("-strict");
        cmd.add("-2");

        // The returned MediaDesc carries only the output path; the start time and duration are not
        // copied to it.
        MediaDesc mediaOut = new MediaDesc();
        mediaOut.path = outPath;
        cmd.add(mediaOut.path);

        // All data is organized, execute the given command on CommandLine
        execFFMPEG(cmd, sc);

        return mediaOut;
    }

    /**
     * Runs ffmpeg with an input file and no output, so the process prints the stream details, and
     * each printed line reaches the InfoParser.
     */
    protected InfoParser getMetadataInfoParser(String inputFilepath) throws IOException, InterruptedException {
        ArrayList<String> cmd = new ArrayList<String>();
        cmd.add(ffmpegBin);
        cmd.add("-i");
        cmd.add(new File(inputFilepath).getCanonicalPath());

        InfoParser infoParser = new InfoParser(inputFilepath);
        execFFMPEG(cmd, infoParser, null);

        // Wait until the parser has both duration and rotation, or until the timeout passes
        long maxWaitMillis = 1500;
        long currTotalWait = 0;
        long waitInterval = 100;
        // Polls in 100 ms steps for up to 1500 ms. The flag is set only after both a Duration line
        // and a rotate line have been seen, so a file without a rotate tag waits until the
        // timeout, and the parser is then returned with whatever it collected.
        while (!infoParser.mDidFinishShellOut && currTotalWait < maxWaitMillis) {
            try {
                Thread.sleep(waitInterval);
                currTotalWait += waitInterval;
            } catch (Exception e) {

            }
        }

        return infoParser;
    }

    /**
     * Returns null when ffmpeg found no audio codec, or when the codec string is empty.
     */
    public ANAudioVideoMetadata getMetaDataForAudioVideo(String inputFilepath) throws IOException, InterruptedException {
        InfoParser infoParser = getMetadataInfoParser(inputFilepath);

        ANLog.info("getMetaData shell output:\n" + infoParser.mShellOutput);

        ANAudioVideoMetadata results = infoParser.mVideoMetadata;

        // A file with no audio stream line leaves audioCodec null, so it also yields null even
        // when its duration was parsed.
        if ( (infoParser.mProcessExitValue > 0 && results.audioCodec == null) ||
            results.audioCodec == null || results.audioCodec.length() == 0) {
            ANLog.err("Ffmpeg exited with " + infoParser.mProcessExitValue + ". Got: \n" + infoParser.mShellOutput);
            results = null;
        }

        return results;
    }

    /**
     * durationTime holds seconds as a double, alongside the two-decimal duration string. rotation
     * holds the degrees from a rotate tag and stays 0 when none was parsed.
     */
    public class ANAudioVideoMetadata extends MediaDesc {

        public double durationTime;
        public int rotation;
    }

    /**
     * Receives ffmpeg output one line at a time, appending every line to mShellOutput and filling
     * mVideoMetadata as matching lines arrive. The mDidGet flags record which kinds of line have
     * been seen, and mDidFinishShellOut is the flag getMetadataInfoParser polls.
     */
    protected class InfoParser implements ShellUtils.ShellCallback {

        protected int mProcessExitValue;
        protected boolean mDidGetProcessCompleteCallback = false;
        protected boolean mDidGetDurationValue = false;
        protected boolean mDidGetRotationValue = false;
        protected boolean mDidFinishShellOut = false;
        protected String mShellOutput = "";
        protected ANAudioVideoMetadata mVideoMetadata;

        /* In order to get the metadata of an audio/video file, call an
         instance of this class within the context of the audio/video path.*/
        public InfoParser(String inputFilepath) {
            super();
            mVideoMetadata = new ANAudioVideoMetadata();
            mVideoMetadata.path = inputFilepath;
        }

        @Override

        /* From the callback function, parse the details for the audio/video */
        public void shellOut(String shellLine) {
            mShellOutput += "\n" + shellLine;

            if (shellLine.contains("Duration:")) {
                ANLog.info("Parsing Length: " + shellLine);
                // For "  Duration: 00:01:23.45, start: 0.0" the text before the first comma splits
                // into ["  Duration", " 00", "01", "23.45"], giving 0*3600 + 1*60 + 23.45 = 83.45
                // seconds and the duration string "83.45".
                String[] components = shellLine.split(",")[0].split(":");

                if (components.length > 3) {
                    double durationAsDouble = Double.parseDouble(components[1].trim()) * 60 * 60;
                    durationAsDouble += Double.parseDouble(components[2].trim()) * 60;
                    durationAsDouble += Double.parseDouble(components[3].trim());

                    double durationTime = durationAsDouble;
                    mVideoMetadata.durationTime = durationTime;
                    mVideoMetadata.duration = String.format(Locale.US,
                            "%.2f", durationTime);
                }
                // Set even when the line had too few fields, so the finish flag can still be
                // reached.
                mDidGetDurationValue = true;
            }
            if (shellLine.contains("Audio: ") && shellLine.contains("Stream #")) {
                String[] splitLine = shellLine.split("Audio: ");
                if (splitLine.length > 1) {
                    // "Stream #0:1: Audio: aac, 44100 Hz" leaves "aac, 44100 Hz" after the split;
                    // its first token is "aac,", and the trailing comma is then stripped.
                    String[] nextSplit = splitLine[1].split(" ");
                    String audioFormat = nextSplit[0].trim();
                    if (audioFormat.endsWith(",")) {
                        audioFormat = audioFormat.substring(0, audioFormat.length() - 1);
                    }
                    mVideoMetadata.audioCodec = audioFormat;
                }

                if (shellLine.contains(" kb/s")) {
                    // For "... stereo, fltp, 128 kb/s" the text before " kb/s" ends in "128", so
                    // the bitrate becomes 128000. A non-numeric last token leaves it at -1.
                    String kbpStr = shellLine.split(" kb/s")[0];

                    String[] splitsForSpace = kbpStr.split(" ");

                    String bitrateStr = splitsForSpace[splitsForSpace.length - 1];
                    int bitrate = -1;
                    try {
                        bitrate = Integer.parseInt(bitrateStr) * 1000;
                    } catch (NumberFormatException nfe) {

                    }
                    mVideoMetadata.audioBitrate = bitrate;
                }
            }

            if (shellLine.contains("rotate")){
                ANLog.info("Parsing rotation: " + shellLine);
                shellLine = shellLine.trim();
                // Removing every space turns "    rotate          : 90" into "rotate:90", which
                // splits to ["rotate", "90"], so the rotation becomes 90.
                shellLine = shellLine.replaceAll(" ","");
                String[] components = shellLine.split(":");
                int i = 0;
                for (String anItem : components) {
                    if (anItem.contains("rotate") && components.length > i + 1) {
                        mVideoMetadata.rotation =
                                Integer.parseInt(components[i + 1].trim());
                        break;
                    }
                    i++;
                }
                // Marked as seen even when no value followed the key.
                mDidGetRotationValue = true;
            }
            if (mDidGetDurationValue && mDidGetRotationValue) {
                mDidFinishShellOut = true;
            }
        }

        @Override
        public void processComplete(int exitValue) {
            // The stored exit value is what getMetaDataForAudioVideo logs.
            mProcessExitValue = exitValue;
            mDidGetProcessCompleteCallback = true;
        }

    }
}
