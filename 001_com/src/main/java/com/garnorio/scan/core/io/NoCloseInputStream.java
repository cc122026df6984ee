/*
 * Passes reads through to the wrapped stream but leaves it open when the wrapper is closed.
 */
package com.garnorio.scan.core.io;

import java.io.FilterInputStream;
import java.io.InputStream;

public class NoCloseInputStream extends FilterInputStream {

    public NoCloseInputStream(InputStream in) {
	super(in);
    }

    @Override
    public void close() {
	// Do nothing
    }
}
