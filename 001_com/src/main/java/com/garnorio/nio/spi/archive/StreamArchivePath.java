/*
 * Resolves a path in a streaming archive to its archive entry, and serves directory listings and
 * read channels for it through the streaming file store. entry() first looks up the normalized
 * name in the store. If the archive has no such entry, it builds one for the root or for a name
 * ending in "/", and otherwise retries with the name as written. newByteChannel passes the
 * resolved entry to the store, which rescans the archive from its start to reach it.
 */
package com.garnorio.nio.spi.archive;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.util.Set;

import org.apache.commons.compress.archivers.ArchiveEntry;

/**
 * Archive path for with a streaming archive format.
 *
 * @param <E>
 *            The type of archive entry.
 *
 * @see StreamArchiveFileStore
 * @see StreamArchiveDirectoryStream
 *
 */
public abstract class StreamArchivePath<E extends ArchiveEntry> extends ArchiveEntryPath<E> {

    protected StreamArchivePath(ArchiveFileSystem fileSystem, CharSequence archivePath) {
        super(fileSystem, archivePath);
    }

    @Override
    protected StreamArchiveFileStore<E> getFileStore() {
        return (StreamArchiveFileStore<E>) super.getFileStore();
    }

    protected E newRootEntry() {
        return newDirectoryEntry("/");
    }

    protected abstract E newDirectoryEntry(String name);

    @Override
    protected E entry() throws NoSuchFileException {
        // Stored entry names have no leading slash, so the first character of the absolute path is
        // dropped; the root "/" becomes the empty name.
        String name = toAbsolutePath().normalize().toString().substring(1);
        E entry = getFileStore().entry(name).orNull();
        if (entry == null && name.isEmpty()) {
            entry = newRootEntry();
            Preconditions.checkState(entry.isDirectory(), "root entry must be a directory");
            Preconditions.checkState(entry.getSize() == 0, "root entry size must be 0");
        }
        // A name ending in "/" with no stored entry gets one from the subclass, which must return
        // a zero-size directory entry or the checks throw IllegalStateException.
        if (entry == null && name.endsWith("/")) {
            entry = newDirectoryEntry(name);
            Preconditions.checkState(entry.isDirectory(), "directory entry must be a directory");
            Preconditions.checkState(entry.getSize() == 0, "directory entry size must be 0");
        }
        // Falls back to the unnormalized name, so an entry stored with "." or ".." segments can
        // still be matched.
        if (entry == null) {
            entry = getFileStore().entry(toAbsolutePath().toString().substring(1)).orNull();
        }
        if (entry == null) {
            throw new NoSuchFileException(toString());
        }
        return entry;
    }

    @Override
    protected DirectoryStream<Path> createDirectoryStream(DirectoryStream.Filter<? super Path> filter) {
        return new StreamArchiveDirectoryStream<E>(this, filter);
    }

    /**
     * Each call reopens the archive and scans it from the start to find the entry, so every open
     * costs a pass over the archive.
     */
    @Override
    protected SeekableByteChannel newByteChannel(Set<? extends OpenOption> options, FileAttribute<?>... attrs)
            throws IOException {
        return getFileStore().open(entry());
    }
}
