/*
 * Exposes a byte channel as an InputStream by sending every read, skip and available call through
 * protected hooks that take the channel. The nested slice subclass overrides those hooks to serve
 * a fixed byte range of a seekable channel. Array reads wrap the caller's array in a ByteBuffer
 * that is kept across calls, and single-byte reads reuse a one-byte array; both are guarded by the
 * stream's monitor. When the channel cannot seek, skipping falls back to reading and discarding
 * bytes.
 */
package com.garnorio.scan.core.nio.channels;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.primitives.Ints.saturatedCast;
import static java.lang.Math.max;
import static java.lang.Math.min;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.SelectableChannel;

import javax.annotation.concurrent.GuardedBy;

/**
 * Adapts a {@link ReadableByteChannel} as an {@link InputStream}.
 * 
 * <p>
 * Reads and skips are done on a newly allocated {@link ByteBuffer} that may not be as efficient as direct reads and
 * skips on the underlying {@link ReadableByteChannel}.
 * 
 */
class ChannelInputStream extends InputStream {

    private final ReadableByteChannel channel;

    @GuardedBy("this")
    private byte[] singleByte;
    /**
     * Wrapper around the last array given to read(byte[], int, int); it is rebuilt only when a
     * different array arrives, so repeated reads into one array allocate nothing.
     */
    @GuardedBy("this")
    private ByteBuffer buffer;

    ChannelInputStream(ReadableByteChannel channel) {
        this.channel = checkNotNull(channel);
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }

    @Override
    public synchronized int read() throws IOException {
        if (singleByte == null) {
            singleByte = new byte[1];
        }
        // Masking to 0..255 makes a 0xFF byte return 255 rather than -1, which callers would take
        // for end of stream.
        return read(singleByte) == 1 ? singleByte[0] & 0xFF : -1;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (buffer == null || !buffer.hasArray() || buffer.array() != b) {
            buffer = ByteBuffer.wrap(b);
        }
        // The limit is set before the position because ByteBuffer.position throws when the new
        // position is past the current limit; the limit is also clipped to the array's capacity.
        buffer.limit(min(off + len, buffer.capacity()));
        buffer.position(off);
        return read(channel, buffer);
    }

    @Override
    public long skip(long n) throws IOException {
        return n > 0 ? skip(channel, n) : 0;
    }

    @Override
    public int available() throws IOException {
        return available(channel);
    }

    protected int read(ReadableByteChannel channel, ByteBuffer buffer) throws IOException {
        // A non-blocking channel may return 0 bytes, so it is switched to blocking for this one
        // read and restored in finally; holding blockingLock keeps other callers from changing the
        // mode in between.
        if (channel instanceof SelectableChannel) {
            // SelectableChannel may also be blocking, in which case this is a NOOP
            SelectableChannel selectable = (SelectableChannel) channel;
            synchronized (selectable.blockingLock()) {
                if (!selectable.isBlocking()) {
                    selectable.configureBlocking(true);
                    try {
                        return channel.read(buffer);
                    } finally {
                        selectable.configureBlocking(false);
                    }
                }
                return channel.read(buffer);
            }
        }
        return channel.read(buffer);
    }

    @SuppressWarnings("resource")
    protected long skip(ReadableByteChannel channel, long skip) throws IOException {
        // Seekable channels just move their position, which skipBytes clamps to the channel size.
        if (channel instanceof SeekableByteChannel) {
            return MoreChannels.skipBytes((SeekableByteChannel) channel, skip);
        }
        // saturatedCast keeps a huge long from overflowing the int size. For example, skip 5000
        // reads 2048, 2048 and then 904 bytes and returns 5000, or fewer if end of stream comes
        // first.
        byte[] skipBuffer = new byte[min(2048, saturatedCast(skip))];
        long remaining = skip;
        while (remaining > 0) {
            int r = read(skipBuffer, 0, (int) min(skipBuffer.length, remaining));
            if (r < 0) {
                break;
            }
            remaining -= r;
        }
        return skip - remaining;
    }

    protected int available(ReadableByteChannel channel) throws IOException {
        if (channel instanceof SeekableByteChannel) {
            SeekableByteChannel seekable = (SeekableByteChannel) channel;
            // Counts the bytes from the current position to the end, capped at Integer.MAX_VALUE.
            return saturatedCast(seekable.size() - seekable.position());
        }
        return 0;
    }

    /**
     * streamPosition counts the bytes consumed past offset, and all three hooks derive their
     * answers from it and from the channel size.
     */
    static class SlicedChannelInputStream extends ChannelInputStream {

        private final long offset; // first byte in slice
        private final long length; // length of slice
        private long streamPosition; // last read position of stream

        SlicedChannelInputStream(SeekableByteChannel channel, long offset, long length) {
            super(channel);
            checkArgument(offset >= 0, "offset must be greater then or equal to zero");
            checkArgument(length >= 0, "length must not be negative");
            this.offset = offset;
            this.length = length;
        }

        @SuppressWarnings("resource")
        @Override
        protected synchronized int read(ReadableByteChannel channel, ByteBuffer buffer) throws IOException {
            SeekableByteChannel seekable = (SeekableByteChannel) channel;
            // Once no bytes are left in the slice or in the channel, the slice is exhausted.
            long available = available(seekable);
            if (available == 0) {
                return -1; // end of stream
            }
            // Each read seeks again instead of relying on the channel's current position, so the
            // slice still reads the right bytes if the channel was moved since the last call.
            seekable.position(offset + streamPosition);
            // Stops the read at the slice end: with position 0, limit 4096 and 40 bytes left, the
            // limit becomes 40.
            buffer.limit((int) min(buffer.position() + available, buffer.limit()));
            int read = seekable.read(buffer);
            if (read > 0) {
                streamPosition += read;
            }
            return read;
        }

        @SuppressWarnings("resource")
        @Override
        protected synchronized long skip(ReadableByteChannel channel, long skip) throws IOException {
            // Only streamPosition moves, and the next read's seek applies it; the count is capped
            // at the bytes left in the slice.
            long skipped = min(skip, available((SeekableByteChannel) channel));
            streamPosition += skipped;
            return skipped;
        }

        @SuppressWarnings("resource")
        @Override
        protected synchronized int available(ReadableByteChannel channel) throws IOException {
            return saturatedCast(available((SeekableByteChannel) channel));
        }

        private long available(SeekableByteChannel seekable) throws IOException {
            // The count is also capped by the channel bytes after the slice's read position, so a
            // slice declared longer than the channel reports no more than the channel holds.
            return min(length - streamPosition, max(0, seekable.size() - offset - streamPosition));
        }

    }
}
