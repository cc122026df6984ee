/*
 * Gives a ZIP entry the shared archive attributes unchanged; the constructor only narrows the
 * accepted entry type to ZipArchiveEntry.
 */
package com.garnorio.nio.zipfs;

import com.garnorio.nio.spi.archive.BasicArchiveFileAttributes;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;

/**
 * Basic attributes of a ZIP entry.
 */
public class BasicZipArchiveFileAttributes extends BasicArchiveFileAttributes {

    public BasicZipArchiveFileAttributes(ZipArchiveEntry entry) {
	super(entry);
    }
}
