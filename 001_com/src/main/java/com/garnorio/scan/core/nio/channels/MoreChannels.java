package com.garnorio.scan.core.nio.channels;

import static com.google.common.primitives.Ints.min;
import static com.google.common.primitives.Ints.saturatedCast;

import com.google.common.primitives.UnsignedBytes;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;

public final class MoreChannels {

    /**
     * Stateless channel with no content: reads report end of stream and writes accept nothing,
     * until it is closed.
     */
    private static final class EmptyByteChannel implements SeekableByteChannel {
        private boolean closed;

        @Override
        public boolean isOpen() {
            return !closed;
        }

        /** Always succeeds. */
        @Override
        public void close() {
            closed = true;
        }

        /** If channel is closed, throws {@link ClosedChannelException}, else returns -1. */
        @Override
        public int read(ByteBuffer dst) throws IOException {
            checkClosed();
            return -1;
        }

        /** If channel is closed, throws {@link ClosedChannelException}, else returns 0. */
        @Override
        public int write(ByteBuffer src) throws IOException {
            checkClosed();
            return 0;
        }

        /** If channel is closed, throws {@link ClosedChannelException}, else returns 0. */
        @Override
        public long position() throws IOException {
            checkClosed();
            return 0;
        }

        /** If channel is closed, throws {@link ClosedChannelException}, else returns the channel. */
        @Override
        public SeekableByteChannel position(long newPosition) throws IOException {
            checkClosed();
            return this;
        }

        /** If channel is closed, throws {@link ClosedChannelException}, else returns 0. */
        @Override
        public long size() throws IOException {
            checkClosed();
            return 0;
        }

        /** If channel is closed, throws {@link ClosedChannelException}, else returns the channel. */
        @Override
        public SeekableByteChannel truncate(long size) throws IOException {
            checkClosed();
            return this;
        }

        private void checkClosed() throws ClosedChannelException {
            if (closed) {
                throw new ClosedChannelException();
            }
        }
    }

    /**
     * Seekable view over a ByteBuffer whose position is the channel position and whose limit is
     * the size. A null buffer marks the channel as closed.
     */
    private static final class ByteBufferChannel implements SeekableByteChannel {

        private ByteBuffer buffer;

        private ByteBufferChannel(ByteBuffer b) {
            this.buffer = b;
        }

        @Override
        public boolean isOpen() {
            return buffer != null;
        }

        @Override
        public void close() throws IOException {
            buffer = null;
        }

        @Override
        public int write(ByteBuffer src) throws IOException {
            checkClosed();
            // Writes stop at the buffer's limit and never grow it, so a full buffer accepts 0
            // bytes.
            byte[] copy = new byte[min(buffer.remaining(), src.remaining())];
            src.get(copy);
            buffer.put(copy);
            return copy.length;
        }

        @Override
        public int read(ByteBuffer dst) throws IOException {
            checkClosed();
            if (buffer.hasRemaining()) {
                byte[] copy = new byte[min(buffer.remaining(), dst.remaining())];
                buffer.get(copy);
                dst.put(copy);
                return copy.length;
            } else {
                return -1; // end of stream
            }
        }

        @Override
        public SeekableByteChannel truncate(long size) throws IOException {
            checkClosed();
            // Truncating can also raise the limit up to the buffer capacity; Buffer.limit throws
            // if the size is larger than the capacity.
            buffer.limit(saturatedCast(size));
            // Pulls the position back so it never exceeds the new limit.
            buffer.position(min(buffer.limit(), buffer.position()));
            return this;
        }

        @Override
        public long size() throws IOException {
            checkClosed();
            return buffer.limit();
        }

        @Override
        public SeekableByteChannel position(long newPosition) throws IOException {
            checkClosed();
            // Positions past the end are clamped to the limit instead of extending the channel.
            buffer.position(min(saturatedCast(newPosition), buffer.limit()));
            return this;
        }

        @Override
        public long position() throws IOException {
            checkClosed();
            return buffer.position();
        }

        private void checkClosed() throws ClosedChannelException {
            if (buffer == null) {
                throw new ClosedChannelException();
            }
        }
    }

    private MoreChannels() {
    }

    /**
     * Returns a new empty byte channel.
     */
    public static SeekableByteChannel emptyByteChannel() {
        return new EmptyByteChannel();
    }

    /**
     * Reads bytes from the specified channel into the specified byte array, starting at the beginning of the byte
     * array and reading bytes.length bytes. For channels that support a position, the read begins at the channel's
     * current position.
     * 
     * <p>
     * <b>NOTE</b>: If the end of stream is encountered before number of bytes are read an EOFException will be thrown.
     * 
     * @throws NullPointerException
     *             if bytes is null
     */
    public static void readFully(ReadableByteChannel channel, byte[] bytes) throws IOException {
        readFully(channel, bytes, 0, bytes.length);
    }

    /**
     * Reads length bytes from the specified channel to the specified byte array, starting at the specified offset. For
     * channels that support a position, the read begins a the channel's current position.
     * 
     * <p>
     * <b>NOTE</b>: If the end of stream is encountered before length number of bytes are read an EOFException will be
     * thrown.
     */
    public static void readFully(ReadableByteChannel channel, byte[] bytes, int offset, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, length);
        int read = 0;
        int count;
        // A read of 0 bytes keeps looping, so on a non-blocking channel with no data this spins
        // until data or end of stream.
        do {
            count = channel.read(buffer);
            if (count < 0) {
                // End of stream before length bytes is an error, not a short read.
                throw new EOFException();
            }
            read += count;
        } while (read < length);
    }

    /**
     * Skips the specified number of bytes on the specified seekable channel. If the specified number of bytes is
     * greater then the number of available bytes the channel is moved to the end.
     * 
     * @param channel
     *            the channel to be skipped
     * @param skip
     *            the number of bytes to skip
     * @return the actual number of bytes skipped
     * @throws NullPointerException
     *             if channel is {@code null}
     * @throws IOException
     *             if an I/O error occurs
     */
    public static long skipBytes(SeekableByteChannel channel, long skip) throws IOException {
        if (skip <= 0) {
            return 0;
        }
        long s = channel.size();
        long p = channel.position();
        // For example, position 90, size 100 and a skip of 50 moves to 100 and returns 10.
        long n = p + skip;
        if (n > s) {
            n = s;
        }
        channel.position(n);
        return n - p;
    }

    /**
     * Reads a single unsigned byte (eight bits) from the specified channel. If the end of channel is encountered before
     * one byte is read, -1 is returned.
     * 
     * @throws NullPointerException
     *             if channel is {@code null}
     * @throws IOException
     *             if an I/O error occurs
     */
    public static int read(ReadableByteChannel channel) throws IOException {
        byte[] bytes = new byte[1];
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        int count;
        do {
            count = channel.read(buffer);
            if (count < 0) {
                return -1;
            }
        } while (count == 0 && buffer.hasRemaining());
        return UnsignedBytes.toInt(bytes[0]);
    }

    /** Returns a new byte channel implementation of {@code buffer}. */
    public static SeekableByteChannel asChannel(ByteBuffer buffer) {
        return new ByteBufferChannel(buffer);
    }

    /**
     * Adapts a {@link ReadableByteChannel} as an {@link InputStream}.
     */
    public static InputStream newInputStream(ReadableByteChannel channel) {
        return new ChannelInputStream(channel);
    }

    /**
     * Adapt the specified seekable channel to allow stream access to specified byte range.
     * 
     * @param channel
     *            the seekable channel
     * @param offset
     *            the first byte offset to expose
     * @param length
     *            the number of bytes to expose
     * @return an input stream that can be used to access the specified byte range.
     */
    public static InputStream newInputStream(SeekableByteChannel channel, long offset, long length) {
        return new ChannelInputStream.SlicedChannelInputStream(channel, offset, length);
    }

}
