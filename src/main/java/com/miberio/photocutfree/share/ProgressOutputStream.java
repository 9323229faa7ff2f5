/*
 * Counts the bytes that go through a FileOutputStream and reports the running total to an optional
 * listener after each write and once more after closing. Both write overloads add to one counter,
 * so mixed single-byte and array writes give one total.
 */
package com.miberio.photocutfree.share;

import com.miberio.photocutfree.callback.ProgressListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A file output stream that tells its listener how many bytes have gone out.
 */
public final class ProgressOutputStream extends FileOutputStream {
    /**
     * Set it before writing; while it is null, writes are only counted and nothing is reported.
     */
    public ProgressListener listener;
    private int pos;

    public ProgressOutputStream(File file) throws FileNotFoundException {
        super(file);
    }

    @Override
    public void write(int b) throws IOException {
        super.write(b);
        // Counted only after the write succeeds, so a write that throws adds nothing.
        progress(1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        super.write(b, off, len);
        // Adds len, the bytes actually taken from b, not b.length: writing 100 bytes from an
        // 8192-byte buffer adds 100.
        progress(len);
    }

    /**
     * Keeps a running total, so writes of 8192 and then 100 bytes report 8192 and then 8292.
     */
    private void progress(int count) {
        pos += count;
        if (listener != null) {
            listener.onProgress(pos);
        }
    }

    @Override
    public void close() throws IOException {
        // The final total is reported only once the file is closed; if closing throws, onFinished
        // is not called.
        super.close();
        if (listener != null) {
            listener.onFinished(pos);
        }
    }
}
