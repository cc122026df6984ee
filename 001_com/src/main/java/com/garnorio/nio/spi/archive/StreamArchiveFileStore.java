package com.garnorio.nio.spi.archive;

import com.garnorio.scan.core.nio.channels.MoreChannels;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.io.ByteStreams;
import com.google.common.primitives.Ints;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import javax.annotation.OverridingMethodsMustInvokeSuper;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;

/**
 * File store for for use with a streaming archive format.
 *
 * @param <E>
 *            The type of archive entry.
 *
 * @see StreamArchivePath
 * @see StreamArchiveDirectoryStream
 *
 */
public abstract class StreamArchiveFileStore<E extends ArchiveEntry> extends ArchiveFileStore {

    /**
     * Supplies a fresh stream from the start of the archive for each read, since entries can only
     * be reached by scanning forward.
     */
    public abstract static class ArchiveStreamFactory<I extends ArchiveInputStream, E extends ArchiveEntry> {

        /**
         * Opens a new stream for this {@link ArchiveStreamFactory}.
         *
         * @return implementation of {@link ArchiveInputStream}
         * @throws IOException
         */
        public abstract I openStream() throws IOException;
    }

    /*
     * Read entries into memory if they are smaller (uncompressed) than 8k. Otherwise copy the entry stream to a
     * temporary file on disk.
     */
    private static final long ENTRY_IN_MEMORY_LIMIT = 8192L;

    private ArchiveStreamFactory<?, E> archiveStreamFactory;

    private Multimap<String, E> entries;

    /**
     * Constructs an instance of this class.
     *
     * @param archiveFile
     *            path to the archive file
     */
    protected StreamArchiveFileStore(Path archiveFile) {
        super(archiveFile);
    }

    /**
     * Subclasses overriding this must call it, or a closeable factory stays open.
     */
    @Override
    @OverridingMethodsMustInvokeSuper
    public void close() throws IOException {
        /*
         * Release whatever resources the factory holds, if it is closeable.
         */
        if (archiveStreamFactory instanceof Closeable) {
            ((Closeable) archiveStreamFactory).close();
        }
    }

    /**
     * Both arguments are required; every later lookup dereferences them without checks.
     */
    protected final void init(ArchiveStreamFactory<?, E> archiveStreamFactory, Multimap<String, E> entries) {
        this.archiveStreamFactory = Preconditions.checkNotNull(archiveStreamFactory);
        this.entries = Preconditions.checkNotNull(entries);
    }

    /**
     * Scans the whole archive once to index entries by name. Duplicate names are kept in order,
     * and lookups use the first.
     */
    protected final void init(ArchiveStreamFactory<?, E> archiveStreamFactory) throws IOException {
        ImmutableMultimap.Builder<String, E> builder = ImmutableMultimap.builder();

        try (ArchiveInputStream in = archiveStreamFactory.openStream()) {
            for (ArchiveEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                // Unchecked cast: the factory must produce entries of type E.
                builder.put(entry.getName(), (E) entry);
            }
        }

        init(archiveStreamFactory, builder.build());
    }

    protected final Iterable<String> entryNames() {
        return entries.keySet();
    }

    protected final Optional<E> entry(String name) {
        // When a name occurs more than once, the first occurrence in the archive wins.
        return Optional.fromNullable(Iterables.<E> getFirst(entries.get(name), null));
    }

    /**
     * Rescans from the start for every open, so cost grows with the entry's position in the
     * archive.
     */
    protected final SeekableByteChannel open(E path) throws IOException, NoSuchFileException {
        try (ArchiveInputStream in = archiveStreamFactory.openStream()) {
            ArchiveEntry entry = in.getNextEntry();
            // Relies on ArchiveEntry equality to match the indexed entry against a freshly read
            // one.
            while (entry != null && !entry.equals(path)) {
                entry = in.getNextEntry();
            }
            if (entry == null) {
                throw new NoSuchFileException(path.getName());
            }

            // The returned channel is fully buffered in memory or a temp file, so closing the
            // archive stream afterwards is fine.
            return nextEntryContents(in, path.getSize());
        }
    }

    protected SeekableByteChannel nextEntryContents(ArchiveInputStream archive, long size) throws IOException {
        if (size == 0L) {
            return MoreChannels.emptyByteChannel();
        }

        // Below 8192 bytes the entry is held in a heap buffer; the size is under int range here,
        // so the cast cannot saturate. The stream may give fewer bytes per read, so it is read
        // until the buffer is full.
        if (size < ENTRY_IN_MEMORY_LIMIT) {
            byte[] bytes = new byte[Ints.saturatedCast(size)];
            ByteStreams.readFully(archive, bytes);
            return MoreChannels.asChannel(ByteBuffer.wrap(bytes));
        } else {
            // The temp file is removed when the channel is closed, also when the copy fails.
            FileChannel file = FileChannel.open(Files.createTempFile(getClass().getSimpleName(), ".entry"),
                    StandardOpenOption.WRITE, StandardOpenOption.READ, StandardOpenOption.DELETE_ON_CLOSE);
            try {
                file.transferFrom(Channels.newChannel(archive), 0, size);
            } catch (IOException e) {
                file.close();
                throw e;
            }
            return file;
        }
    }
}
