/*
 * Serves a zip entry whose stored bytes must be decoded by a stream filter as a seekable channel.
 * On first use, the compressed range of the archive channel is decoded once into memory or a temp
 * file, and position changes and reads then delegate to that result. Subclasses supply only
 * filter. The decoded channel is built under double-checked locking on a volatile field, so
 * concurrent first callers decode only once.
 */
package org.apache.commons.compress.archivers.zip;

import com.garnorio.scan.core.nio.channels.MoreChannels;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.zip.ZipException;

public abstract class FilterStreamZipEntryChannel extends ZipEntryChannel {

    private final long compressedSize;
    private volatile SeekableByteChannel channel;

    FilterStreamZipEntryChannel(SeekableByteChannel archiveChannel, long offset, long size, long compressedSize) throws IOException {
        super(archiveChannel, offset, size);
        this.compressedSize = compressedSize;
    }

    /**
     * Returns the filtered channel that represents this entry. This channel is obtained by applying the filter stream.
     */
    protected final SeekableByteChannel filteredChannel() throws IOException {
        SeekableByteChannel result = channel;
        if (result == null) {
            synchronized (this) {
                result = channel;
                if (result == null) {
                    long expectedSize = size();
                    // Lets at most one byte past the declared size through, so an oversized decode
                    // shows up as size + 1 without decoding the whole surplus; for size 100 the
                    // stream stops at 101 bytes. Long.MAX_VALUE is left as is to avoid overflow.
                    InputStream filteredStream = ByteStreams.limit(filter(MoreChannels.newInputStream(archiveChannel(), offset(), compressedSize)),
                            expectedSize < Long.MAX_VALUE ? expectedSize + 1 : expectedSize);
                    long actualSize;
                    // Entries under 8192 bytes stay in a byte array; larger ones go to a temp file
                    // that is deleted when its channel closes.
                    if (size() < 8192) {
                        // small enough to unfilter into memory
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream((int) size());
                        actualSize = ByteStreams.copy(filteredStream, bytes);
                        result = MoreChannels.asChannel(ByteBuffer.wrap(bytes.toByteArray()));
                    } else {
                        // unfilter to an anonymous temp file
                        Path tempFile = Files.createTempFile(getClass().getSimpleName(), ".zipentry");
                        try {
                            actualSize = Files.copy(filteredStream, tempFile, StandardCopyOption.REPLACE_EXISTING);
                        } catch (IOException e) {
                            // The temp file is not yet opened with DELETE_ON_CLOSE, so it is removed here.
                            Files.deleteIfExists(tempFile);
                            throw e;
                        }
                        result = FileChannel.open(tempFile, StandardOpenOption.READ, StandardOpenOption.DELETE_ON_CLOSE);
                    }
                    // A shorter or longer decode is rejected after the channel is closed, which
                    // also deletes a temp file; the field stays null, so a later call decodes
                    // again.
                    if (actualSize != expectedSize) {
                        result.close();
                        throw new ZipException("entry size mismatch: expected " + expectedSize + " bytes");
                    }
                    // The channel is stored only after the size check passes, so other threads
                    // never see a rejected channel.
                    channel = result;
                }
            }
        }
        return result;
    }

    /**
     * Returns stream that filters the specified stream.
     */
    @SuppressWarnings("resource")
    protected abstract InputStream filter(InputStream in) throws IOException;

    /**
     * Returns the compressed size. Compressed size is needed to filter the underlying compressed stream format to the
     * seekable stream channel.
     */
    protected final long compressedSize() {
        return compressedSize;
    }

    @Override
    public long position() throws IOException {
        return filteredChannel().position();
    }

    @Override
    public SeekableByteChannel position(long newPosition) throws IOException {
        return filteredChannel().position(newPosition);
    }

    @Override
    protected int readEntry(ByteBuffer dst) throws IOException {
        return filteredChannel().read(dst);
    }

}
