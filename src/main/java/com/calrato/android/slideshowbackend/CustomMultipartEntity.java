/*
 * writeTo gives the parent class a counting wrapper around the target stream, so every byte the
 * entity writes passes through CountingOutputStream, and the running total goes to the listener
 * after each write.
 */
package com.calrato.android.slideshowbackend;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart entity that tells its listener how many bytes of the request body have been
 * written so far, so uploads can report their progress.
 */
public class CustomMultipartEntity extends MultipartEntity {

    public interface ProgressListener {
        /**
         * @param num The running total of bytes written, multipart headers included.
         */
        void transferred(long num);
    }

    private final ProgressListener listener;

    public CustomMultipartEntity(final ProgressListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        // Each call gets a new counter, so a second writeTo counts from 0 again. The listener must
        // not be null, because every write calls it.
        super.writeTo(new CountingOutputStream(outstream, listener));
    }

    /**
     * Passes every write on and reports the new total after it.
     */
    private static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        private long transferred = 0;

        CountingOutputStream(final OutputStream out, final ProgressListener listener) {
            super(out);
            this.listener = listener;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Writes the whole block in one call to the wrapped stream, instead of
            // FilterOutputStream's byte-by-byte default, and reports once per block.
            out.write(b, off, len);
            transferred += len;
            listener.transferred(transferred);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            transferred++;
            listener.transferred(transferred);
        }
    }
}
