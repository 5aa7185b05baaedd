/*
 * Small working replacement for the file cache of the devsmart Android library, which can't be
 * had here: each key's bytes are kept in one file under the app's cache folder.
 */
package com.devsmart.android.cache;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileCache {
    private final File folder;

    private FileCache(File folder) {
        this.folder = folder;
    }

    public static FileCache getFileCache(Context context) {
        return new FileCache(new File(context.getCacheDir(), "filecache"));
    }

    /** Stores the stream's bytes under key, replacing any earlier entry, and closes the stream. */
    public void put(String key, InputStream in) throws IOException {
        folder.mkdirs();
        OutputStream out = new FileOutputStream(new File(folder, fileName(key)));
        try {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } finally {
            out.close();
            in.close();
        }
    }

    /** The entry's bytes, or null when key has no entry. */
    public InputStream get(String key) throws IOException {
        File file = new File(folder, fileName(key));
        return file.exists() ? new FileInputStream(file) : null;
    }

    public void delete(String key) {
        new File(folder, fileName(key)).delete();
    }

    /** Keys are often URLs: the file is named after the key's SHA-1 in hex. */
    private static String fileName(String key) {
        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
