/*
 * Path type for the RPM file system built on the generic stream archive path. It narrows the file
 * system and file store to their RPM types, makes derived paths bound to the same file system, and
 * supplies a minimal entry type for the directories the base class asks it to create.
 */
package com.garnorio.nio.rpmfs;

import com.garnorio.nio.file.attribute.RpmFileAttributeView;
import com.garnorio.nio.spi.archive.StreamArchivePath;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.file.LinkOption;
import java.nio.file.attribute.FileAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.util.Date;

import org.apache.commons.compress.archivers.ArchiveEntry;

public class RpmPath extends StreamArchivePath<ArchiveEntry> {

	/**
	 * Directory entry with no payload data: the name must end in "/", size is always 0 and
	 * getLastModifiedDate returns null since no date is known.
	 */
	private static final class RpmDirectoryArchiveEntry implements ArchiveEntry {
		private final String name;

		private RpmDirectoryArchiveEntry(String name) {
			Preconditions.checkArgument(name.endsWith("/"), "directory name must end with path separator");
			this.name = Preconditions.checkNotNull(name);
		}

		@Override
		public String getName() {
			return this.name;
		}

		@Override
		public boolean isDirectory() {
			return true;
		}

		@Override
		public long getSize() {
			return 0;
		}

		@Override
		public Date getLastModifiedDate() {
			return null;
		}
	}

	protected RpmPath(@SuppressWarnings("hiding") RpmFileSystem fileSystem, CharSequence name) {
		super(fileSystem, name);
	}

	@Override
	protected RpmPath createPath(CharSequence name) {
		// Every path built from this one shares its file system, which keeps the casts below
		// valid.
		return new RpmPath(getFileSystem(), name);
	}

	@Override
	public RpmFileSystem getFileSystem() {
		// The cast holds because the only constructor takes an RpmFileSystem.
		return (RpmFileSystem)super.getFileSystem();
	}

	@Override
	protected RpmFileStore getFileStore() {
		return (RpmFileStore)super.getFileStore();
	}

	@Override
	protected ArchiveEntry newDirectoryEntry(String name) {
		return new RpmDirectoryArchiveEntry(name);
	}

	@Override
	protected <V extends FileAttributeView> V getFileAttributeView(Class<V> type, LinkOption... options) {
		// The RPM and POSIX view types are only looked at when the base class returns no view.
		V view = super.getFileAttributeView(type, options);
		if (view == null) {
			if (type.equals(RpmFileAttributeView.class))
				view = type.cast(null);
			else if (type.equals(PosixFileAttributeView.class))
				view = type.cast(null);
		}
		return view;
	}

	@Override
	protected boolean isHidden() throws IOException {
		return false;  // RPM files have no "hidden" concept
	}
}
