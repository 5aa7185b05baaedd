/*
 * Small working replacement for the controller of the Android ffmpeg library, which can't be had
 * here. It installs the library's ffmpeg into the app's bin folder and runs commands as child
 * processes; the installed ffmpeg is a script that hands the work to the machine's ffmpeg.
 */
package org.ffmpeg.android;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class FfmpegController {
    protected Context mContext;
    protected File fileBinDir;
    /** Canonical path of fileBinDir/ffmpeg. */
    protected String ffmpegBin;

    /** A null fileBinDir means the app's "bin" folder. */
    public FfmpegController(Context context, File fileBinDir) throws IOException {
        mContext = context;
        this.fileBinDir = fileBinDir != null ? fileBinDir : context.getDir("bin", Context.MODE_PRIVATE);
        new BinaryInstaller(context, this.fileBinDir).installFromRaw();
        ffmpegBin = new File(this.fileBinDir, "ffmpeg").getCanonicalPath();
    }

    public void execFFMPEG(List<String> cmd, ShellUtils.ShellCallback sc) throws IOException, InterruptedException {
        execFFMPEG(cmd, sc, null);
    }

    /**
     * Runs cmd in fileExec (the current folder when null), hands each output line, stderr
     * merged, to sc.shellOut, then calls sc.processComplete with the exit code.
     */
    public void execFFMPEG(List<String> cmd, ShellUtils.ShellCallback sc, File fileExec) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder(cmd).redirectErrorStream(true);
        if (fileExec != null) {
            builder.directory(fileExec);
        }
        Process process = builder.start();
        process.getOutputStream().close();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                sc.shellOut(line);
            }
        } finally {
            reader.close();
        }
        sc.processComplete(process.waitFor());
    }
}
