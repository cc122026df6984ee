/*
 * Base for decorators of a SeekableByteChannel. Each operation calls delegate() and passes its
 * arguments and results through, so a subclass overrides only the calls it changes. The nested
 * class fixes the delegate when it is built.
 */
package com.garnorio.scan.core.nio.channels;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

/**
 * A seekable byte channel that forwards every call to another one.
 */
public abstract class ForwardingSeekableByteChannel implements SeekableByteChannel {

    /**
     * A forwarding channel over a delegate given when it is built.
     */
    public abstract static class SimpleForwardingSeekableByteChannel extends ForwardingSeekableByteChannel {

        /**
         * Fixed for the wrapper's whole life; the constructor rejects null.
         */
        private final SeekableByteChannel delegate;

        protected SimpleForwardingSeekableByteChannel(SeekableByteChannel delegate) {
            this.delegate = Preconditions.checkNotNull(delegate);
        }

        @Override
        protected final SeekableByteChannel delegate() {
            return delegate;
        }
    }

    /**
     * Looked up anew by every operation below.
     */
    protected abstract SeekableByteChannel delegate();

    @Override
    public boolean isOpen() {
        return delegate().isOpen();
    }

    @Override
    public void close() throws IOException {
        delegate().close();
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        return delegate().read(dst);
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        return delegate().write(src);
    }

    @Override
    public long position() throws IOException {
        return delegate().position();
    }

    @Override
    public SeekableByteChannel position(long newPosition) throws IOException {
        delegate().position(newPosition);
        // Returns this rather than the delegate's result, so chained calls keep going through the
        // wrapper and its overrides.
        return this;
    }

    @Override
    public long size() throws IOException {
        return delegate().size();
    }

    @Override
    public SeekableByteChannel truncate(long size) throws IOException {
        delegate().truncate(size);
        // For the same reason as position, the call chain stays on the wrapper.
        return this;
    }
}
