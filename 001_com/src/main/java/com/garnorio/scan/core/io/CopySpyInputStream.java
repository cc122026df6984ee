/*
 * Tees an input stream: bytes returned to the caller, and those consumed by skip, go to a second
 * stream as well.
 */
package com.garnorio.scan.core.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies every byte read from the stream, skipped ones included, to an output stream, and closes
 * both together.
 */
public class CopySpyInputStream extends FilterInputStream {

    private final OutputStream copy;

    public CopySpyInputStream(InputStream in, OutputStream copy) {
        super(in);
        this.copy = copy;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b >= 0) {
            copy.write(b);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int read = in.read(b, off, len);
        // A return of 0 or -1 writes nothing; only the bytes actually placed in b from off onwards
        // are copied.
        if (read > 0) {
            copy.write(b, off, read);
        }
        return read;
    }

    @Override
    public long skip(long n) throws IOException {
        // Skipping reads through this class's read, so skipped bytes are copied too; for example,
        // n = 10000 reads 8192 and then 1808, or fewer if the stream ends first.
        byte[] buffer = new byte[8192];
        long skipped = 0;
        while (skipped < n) {
            int read = read(buffer, 0, (int) Math.min(buffer.length, n - skipped));
            if (read < 0) {
                break;
            }
            skipped += read;
        }
        return skipped;
    }

    @Override
    public boolean markSupported() {
        // With mark and reset, bytes that are read again would be written to the copy twice.
        return false;
    }

    @Override
    public void close() throws IOException {
        // The finally block closes the copy even when closing the source throws.
        try {
            in.close();
        } finally {
            copy.close();
        }
    }
}
