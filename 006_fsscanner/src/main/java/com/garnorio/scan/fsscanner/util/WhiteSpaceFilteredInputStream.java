/*
 * Drops ASCII whitespace bytes on both read paths, so a hash over the stream ignores spacing. The
 * single-byte read loops past whitespace; the array read compacts each chunk in place.
 */
package com.garnorio.scan.fsscanner.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Leaves out the whitespace bytes of its source: the ASCII characters that
 * {@link Character#isWhitespace(int)} accepts. Bytes of other characters pass unchanged.
 */
public class WhiteSpaceFilteredInputStream extends FilterInputStream {

    public WhiteSpaceFilteredInputStream(final InputStream source) {
        super(source);
    }

    @Override
    public int read() throws IOException {
        int readValue = in.read();
        while (readValue >= 0 && isWhiteSpace(readValue)) {
            readValue = in.read();
        }
        return readValue;
    }

    @Override
    public int read(final byte[] bytes, final int off, final int len) throws IOException {
        int read;
        int kept;
        // Reads again while a chunk held only whitespace, so a return of 0 never comes from a
        // non-empty request: a chunk " \t" is dropped and the next one read.
        do {
            read = in.read(bytes, off, len);
            kept = 0;
            for (int i = off; i < off + read; i++) {
                if (!isWhiteSpace(bytes[i])) {
                    bytes[off + kept++] = bytes[i];
                }
            }
        } while (read > 0 && kept == 0);
        return read < 0 ? -1 : kept;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    private static boolean isWhiteSpace(final int value) {
        // Java bytes are signed, so a byte of 0x80 or above arrives negative and the range check
        // lets it pass unchanged.
        return value >= 0 && value < 128 && Character.isWhitespace(value);
    }
}
