/*
 * Small working replacement for the binary installer of the Android ffmpeg library, which can't
 * be had here. It copies the library's ffmpeg (raw/ffmpeg_pie; here a script that runs the
 * machine's ffmpeg) into the install folder and makes it executable.
 */
package org.ffmpeg.android;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BinaryInstaller {
    private final Context context;
    private final File installFolder;

    public BinaryInstaller(Context context, File installFolder) {
        this.context = context;
        this.installFolder = installFolder;
    }

    /** Installs "ffmpeg" unless a file of the resource's size is already there. */
    void installFromRaw() throws IOException {
        ByteArrayOutputStream binary = new ByteArrayOutputStream();
        InputStream in = context.getResources().openRawResource(R.raw.ffmpeg_pie);
        try {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                binary.write(buf, 0, len);
            }
        } finally {
            in.close();
        }
        File bin = new File(installFolder, "ffmpeg");
        if (bin.exists() && bin.length() == binary.size()) {
            return;
        }
        installFolder.mkdirs();
        OutputStream out = new FileOutputStream(bin);
        try {
            binary.writeTo(out);
        } finally {
            out.close();
        }
        if (!bin.setExecutable(true, true)) {
            throw new IOException("Could not make " + bin + " executable");
        }
    }
}
