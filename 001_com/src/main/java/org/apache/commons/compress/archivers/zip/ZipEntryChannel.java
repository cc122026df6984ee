/*
 * Presents the bytes of one entry, lying from offset for size bytes in a shared archive channel,
 * as a read-only channel with its own position. Each read seeks the shared channel while holding
 * its lock, so several entry channels can work over one archive channel.
 */
package org.apache.commons.compress.archivers.zip;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.SeekableByteChannel;

/**
 * Read-only channel over one entry of a ZIP archive. As it is, it reads a stored entry straight
 * from the archive channel, from the offset of its data; subclasses decode what readEntry reads.
 */
public class ZipEntryChannel implements SeekableByteChannel {

    private final SeekableByteChannel archiveChannel;
    private final long offset;
    private final long size;
    /**
     * Position within the entry, not within the archive.
     */
    private long position;
    private boolean open = true;

    ZipEntryChannel(SeekableByteChannel archiveChannel, long offset, long size) throws IOException {
        this.archiveChannel = archiveChannel;
        this.offset = offset;
        this.size = size;
    }

    protected final SeekableByteChannel archiveChannel() {
        return archiveChannel;
    }

    protected final long offset() {
        return offset;
    }

    /**
     * Reads from the current position of the entry's content.
     */
    protected int readEntry(ByteBuffer dst) throws IOException {
        if (position >= size) {
            return -1;
        }
        // Works on a duplicate so that clamping its limit leaves the caller's limit untouched;
        // only the advanced position is copied back.
        ByteBuffer part = dst.duplicate();
        // Clamps to the bytes left in the entry: with size 10, position 7 and 100 bytes free, the
        // limit becomes position + 3.
        part.limit(part.position() + (int) Math.min(part.remaining(), size - position));
        int read;
        // Seek and read happen under one lock on the shared channel, so another entry channel
        // cannot move it between the two.
        synchronized (archiveChannel) {
            read = archiveChannel.position(offset + position).read(part);
        }
        if (read > 0) {
            dst.position(part.position());
            position += read;
        }
        return read;
    }

    @Override
    public final int read(ByteBuffer dst) throws IOException {
        if (!open) {
            throw new ClosedChannelException();
        }
        return readEntry(dst);
    }

    @Override
    public int write(ByteBuffer src) {
        throw new NonWritableChannelException();
    }

    @Override
    public long position() throws IOException {
        return position;
    }

    @Override
    public SeekableByteChannel position(long newPosition) throws IOException {
        // Any value is accepted; at or past size, the next read returns -1.
        position = newPosition;
        return this;
    }

    @Override
    public long size() {
        return size;
    }

    @Override
    public SeekableByteChannel truncate(long newSize) {
        throw new NonWritableChannelException();
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void close() {
        // Only this view closes; the archive channel stays open for other entries.
        open = false;
    }
}
