/*
 * Paths inside a TAR file system that resolve to archive entries through the file store. Lookups
 * use the absolute path without its leading slash. The root and names ending in a slash get
 * zero-size directory entries when the store has none. Listing the root with a stream matcher
 * switches to a single sequential pass over the archive.
 */
package com.garnorio.nio.tarfs;

import com.garnorio.nio.file.attribute.TarFileAttributeView;
import com.garnorio.nio.spi.archive.ArchiveEntryPath;
import com.garnorio.scan.core.nio.file.PathMatcherDirectoryStreamFilter;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.util.Set;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;

public class TarPath extends ArchiveEntryPath<TarArchiveEntry> {

	protected TarPath(TarFileSystem fileSystem, CharSequence name) {
		super(fileSystem, name);
	}

	@Override
	protected TarPath createPath(CharSequence name) {
		return new TarPath(getFileSystem(), name);
	}

	@Override
	protected DirectoryStream<Path> createDirectoryStream(DirectoryStream.Filter<? super Path> filter) {
		// Only the root, with a filter built on a TarStreamPathMatcher, is listed by streaming the
		// archive in order. Every other case lists through TarDirectoryStream for this path.
		if (toString().equals("/")) {
			boolean singleStream = filter instanceof PathMatcherDirectoryStreamFilter
					&& ((PathMatcherDirectoryStreamFilter) filter).getPathMatcher() instanceof TarStreamPathMatcher;
			if (singleStream) {
				return new TarStreamDirectoryStream(getFileSystem(), filter);
			}
		}
		return new TarDirectoryStream(this, filter);
	}

	@Override
	public TarFileSystem getFileSystem() {
		return (TarFileSystem) super.getFileSystem();
	}

	@Override
	protected TarFileStore getFileStore() {
		return (TarFileStore) super.getFileStore();
	}

	@Override
	protected TarArchiveEntry entry() throws NoSuchFileException {
		TarArchiveEntry entry;
		IOException failure = null;
		// Store keys have no leading slash: "/dir/a.txt" becomes "dir/a.txt", and the root becomes
		// the empty string.
		String name = toAbsolutePath().normalize().toString().substring(1);
		try {
			entry = getFileStore().entry(name);
		} catch (IOException e) {
			entry = null;
			failure = e;
		}
		// The root may have no entry of its own in the archive, so a zero-size directory entry
		// named "/" is built for it.
		if (entry == null && name.isEmpty()) {
			entry = new TarArchiveEntry("/", true);
			entry.setSize(0);
		}
		if (entry == null && name.endsWith("/")) {
			entry = new TarArchiveEntry(name, true);
			entry.setSize(0);
		}
		// fall back to the name without normalization
		if (entry == null) {
			try {
				// The lookup is repeated with the absolute name before normalization, so an entry
				// stored under a name with "." or ".." segments can still be found. An IOException
				// here replaces any earlier one as the cause.
				entry = getFileStore().entry(toAbsolutePath().toString().substring(1));
			} catch (IOException e) {
				entry = null;
				failure = e;
			}
		}
		if (entry == null) {
			// A failed read of the archive is kept as the cause.
			throw (NoSuchFileException) new NoSuchFileException(toString()).initCause(failure);
		}
		return entry;
	}

	@Override
	protected <V extends FileAttributeView> V getFileAttributeView(Class<V> type, LinkOption... options) {
		V view = super.getFileAttributeView(type, options);
		if (view == null) {
			if (type.equals(TarFileAttributeView.class)) {
				view = type.cast(null);
			} else if (type.equals(PosixFileAttributeView.class)) {
				view = type.cast(null);
			}
		}
		return view;
	}

	@Override
	protected SeekableByteChannel newByteChannel(Set<? extends OpenOption> options, FileAttribute<?>... attrs)
			throws IOException {
		// Open options and attributes are ignored. The store opens the content of the entry
		// resolved by entry(), so a missing entry fails with NoSuchFileException.
		return getFileStore().open(entry());
	}

	@Override
	protected boolean isHidden() throws IOException {
		// Entries are never reported as hidden, whatever their names.
		return false;
	}

}
