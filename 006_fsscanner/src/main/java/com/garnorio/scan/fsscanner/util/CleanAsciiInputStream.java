package com.garnorio.scan.fsscanner.util;

import java.io.IOException;
import java.io.InputStream;

/** 
 * <p>
 * The <code>CleanAsciiInputStream</code> removes "non printable" characters from an input.  They are assumed
 * to be any character less than 33 or greater than 126, so a space (i.e. char value 32) is also removed.
 * </p>
 */
public class CleanAsciiInputStream extends InputStream {
    /**
     * Never null; the constructor requires it.
     */
    private final InputStream source;

    /**
     * @param source
     *            <p>
     *            Cannot be null.
     *            </p>
     */
    public CleanAsciiInputStream(final InputStream source) {
        this.source = source;
    }

    @Override
    public int read() throws IOException {
        // Bytes below 33 or above 126 are skipped until one passes or the source ends, so one call
        // may consume many source bytes.
        int readValue = source.read();
        if (readValue == -1) {
            return readValue;
        }
        
        while(true) {
            if (readValue > 32 && readValue < 127) {
                return readValue;
            }
            readValue = source.read();
            if (readValue == -1) {
                return readValue;
            }
        }
    }

    /**
     * Counts unfiltered source bytes, so it can exceed what read actually returns.
     */
    @Override
    public int available() throws IOException {
        return source.available();
    }

    @Override
    public void close() throws IOException {
        source.close();
    }

    /**
     * Mark and reset act on the source; reset therefore replays bytes that will be filtered again.
     */
    @Override
    public void mark(final int readlimit) {
        synchronized (this) {
            source.mark(readlimit);
        }
    }

    @Override
    public void reset() throws IOException {
        synchronized (this) {
            source.reset();
        }
    }

    @Override
    public boolean markSupported() {
        return source.markSupported();
    }
}
