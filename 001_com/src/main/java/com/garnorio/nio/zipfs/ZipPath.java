/*
 * A path to one entry in a zip archive, backed by the file system's shared archive. entry() finds
 * the archive entry for the path. It builds an empty entry for a directory that only deeper names
 * imply, and throws NoSuchFileException when nothing matches. Attribute reads and byte channels
 * both go through entry(), so both fail the same way for a missing path. Directory listings are
 * handed to ZipDirectoryStream.
 */
package com.garnorio.nio.zipfs;

import com.garnorio.nio.file.attribute.ZipFileAttributeView;
import com.garnorio.nio.spi.archive.ArchiveEntryPath;
import com.garnorio.nio.spi.archive.BasicArchiveFileAttributes;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileAttributeView;
import java.util.Enumeration;
import java.util.Set;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile2;

public class ZipPath extends ArchiveEntryPath<ZipArchiveEntry> {

    protected ZipPath(ZipFileSystem zipFileSystem, CharSequence name) {
	super(zipFileSystem, name);
    }

    @Override
    protected ZipPath createPath(CharSequence name) {
	return new ZipPath(getFileSystem(), name);
    }

    @Override
    protected ZipDirectoryStream createDirectoryStream(DirectoryStream.Filter<? super Path> nioFilter) {
	return new ZipDirectoryStream(this, nioFilter);
    }

    @Override
    public ZipFileSystem getFileSystem() {
	return (ZipFileSystem) super.getFileSystem();
    }

    @Override
    protected ZipFileStore getFileStore() {
	return (ZipFileStore) super.getFileStore();
    }

    @Override
    protected ZipArchiveEntry entry() throws NoSuchFileException {
	// The normalized absolute form always starts with "/", which the lookups below rely on.
	final String name = toAbsolutePath().normalize().toString();
	final ZipFile2 zipFile = getFileStore().zipFile();
	assert name.charAt(0) == '/';
	// Entry names are normally stored without a leading slash, so that form is tried first; the
	// slash form covers archives that store it.
	ZipArchiveEntry zipEntry = zipFile.getEntry(name.substring(1));
	if (zipEntry == null) {
	    zipEntry = zipFile.getEntry(name);
	}
	// A directory with no entry of its own, known only from deeper names, gets a synthetic empty
	// entry. The root always has one.
	if (zipEntry == null && name.endsWith("/")) {
	    // Implicit directory, if a deeper entry names it, also as listed before normalizing
	    final String relativeName = name.substring(1);
	    // The name before normalization also counts, so a deeper entry matching the path as
	    // written still makes it an implicit directory.
	    final String listedName = toAbsolutePath().toString().substring(1);
	    // Only the root "/" has length 1, and it counts as implicit without scanning the entries.
	    boolean implicit = name.length() == 1;
	    // The scan stops at the first matching entry; with no match it reads every entry before
	    // giving up.
	    for (Enumeration<ZipArchiveEntry> entries = zipFile.getEntries(); !implicit && entries.hasMoreElements();) {
		final String entryName = entries.nextElement().getName();
		// Example: for the path /a/, an entry named "a/b.txt" matches the relative form "a/".
		implicit = entryName.startsWith(relativeName) || entryName.startsWith(name) || entryName.startsWith(listedName);
	    }
	    if (implicit) {
		// The synthetic entry keeps the trailing slash from name, and its size is set to 0.
		zipEntry = new ZipArchiveEntry(name);
		zipEntry.setSize(0);
	    }
	}
	if (zipEntry == null) {
	    throw new NoSuchFileException(name);
	}
	return zipEntry;
    }

    @Override
    protected <V extends FileAttributeView> V getFileAttributeView(Class<V> type, LinkOption... options) {
	V view = super.getFileAttributeView(type, options);
	// The zip view is offered only when the base class returned none for the requested type.
	if (view == null) {
	    if (type.equals(ZipFileAttributeView.class)) {
		view = type.cast(new ZipFileAttributeViewImpl());
	    }
	}
	return view;
    }

    @Override
    protected BasicArchiveFileAttributes createBasicFileAttributes() throws IOException {
	// Reads the entry on each call, so a path with no entry throws NoSuchFileException here.
	return new BasicZipArchiveFileAttributes(entry());
    }

    @Override
    protected boolean isHidden() {
	return false;
    }

    @Override
    protected SeekableByteChannel newByteChannel(Set<? extends OpenOption> options, FileAttribute<?>... attrs) throws IOException {
	// entry() is resolved first, so a missing path fails before the archive is asked for a
	// channel.
	return getFileStore().zipFile().getByteChannel(entry());
    }
}
