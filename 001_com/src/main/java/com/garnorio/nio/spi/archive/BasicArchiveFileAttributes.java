/*
 * Adapts a Commons Compress ArchiveEntry to the NIO BasicFileAttributes view. Each query reads the
 * wrapped entry when it is called rather than from a snapshot. Symbolic links and other kinds of
 * entry are never reported.
 */
package com.garnorio.nio.spi.archive;

import com.google.common.base.Preconditions;

import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Date;

import org.apache.commons.compress.archivers.ArchiveEntry;

/**
 * Basic attributes of an archive entry; all its times are the entry's modification time, or the
 * epoch when it has none.
 */
public class BasicArchiveFileAttributes implements BasicFileAttributes {

    /**
     * Wrapped entry; never null, as the constructor checks it once.
     */
    private final ArchiveEntry entry;

    public BasicArchiveFileAttributes(ArchiveEntry entry) {
        this.entry = Preconditions.checkNotNull(entry);
    }

    @Override
    public FileTime lastModifiedTime() {
        Date date = entry.getLastModifiedDate();
        return FileTime.fromMillis(date == null ? 0 : date.getTime());
    }

    @Override
    public FileTime lastAccessTime() {
        return lastModifiedTime();
    }

    @Override
    public FileTime creationTime() {
        return lastModifiedTime();
    }

    @Override
    public boolean isRegularFile() {
        // Every entry that is not a directory counts as a regular file, so links or devices stored
        // in an archive show up as files.
        return !entry.isDirectory();
    }

    @Override
    public boolean isDirectory() {
        return entry.isDirectory();
    }

    @Override
    public boolean isSymbolicLink() {
        return false;
    }

    @Override
    public boolean isOther() {
        return false;
    }

    @Override
    public long size() {
        // Passed through unchanged; it can be ArchiveEntry.SIZE_UNKNOWN (-1) when the archive does
        // not record a size.
        return entry.getSize();
    }

    @Override
    public Object fileKey() {
        return null;
    }
}
