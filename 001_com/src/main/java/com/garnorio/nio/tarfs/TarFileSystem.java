/*
 * A TAR archive exposed as a file system: it holds one file store for the archive, makes TarPath
 * objects from path strings, and leaves open/closed tracking to its provider, which it notifies on
 * close.
 */
package com.garnorio.nio.tarfs;

import com.garnorio.nio.spi.archive.ArchiveFileSystem;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.nio.file.PathMatcher;
import java.util.Set;

public class TarFileSystem extends ArchiveFileSystem {

	private final TarFileStore store;

	TarFileSystem(TarFileSystemProvider provider, TarFileStore store) {
		super(provider);
		this.store = Preconditions.checkNotNull(store);
		// The store is registered with the inherited closer, so it is released along with the file
		// system's other resources.
		closer().register(this.store);
	}

	@Override
	protected TarFileStore getFileStore() {
		return this.store;
	}

	@Override
	public TarFileSystemProvider provider() {
		return (TarFileSystemProvider) super.provider();
	}

	@Override
	public boolean isOpen() {
		return provider().isOpen(this);
	}

	@Override
	public void close() throws IOException {
		try {
			super.close();
		} finally {
			// This runs even when the inherited close throws, so the provider is still notified.
			provider().close(this);
		}
	}

	@Override
	public Set<String> supportedFileAttributeViews() {
		return ImmutableSet.of("basic", "posix", "tar");
	}

	@Override
	protected TarPath newPath(String tarPath) {
		return new TarPath(this, tarPath);
	}

	@Override
	protected PathMatcher getPathMatcher(String syntax, String pattern) {
		// The "stream" syntax yields the matcher that TarPath looks for to decide whether the root
		// is listed by streaming.
		if (syntax.equals("stream")) {
			return new TarStreamPathMatcher(pattern);
		}
		return super.getPathMatcher(syntax, pattern);
	}

}
