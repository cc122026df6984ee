package com.garnorio.nio.rpmfs;

import com.garnorio.nio.spi.archive.ArchiveFileSystem;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * File system over one RPM file's payload.
 */
public class RpmFileSystem extends ArchiveFileSystem {

	private final RpmFileStore store;

	RpmFileSystem(RpmFileSystemProvider provider, RpmFileStore store) {
		super(provider);
		this.store = Preconditions.checkNotNull(store);
		closer().register(this.store);
	}

	@Override
	protected RpmFileStore getFileStore() {
		return store;
	}

	@Override
	public Set<String> supportedFileAttributeViews() {
		return ImmutableSet.of("basic", "rpm");
	}

	@Override
	protected RpmPath newPath(String path) {
		return new RpmPath(this, path);
	}
}
