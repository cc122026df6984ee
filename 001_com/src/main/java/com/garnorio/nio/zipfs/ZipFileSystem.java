/*
 * A file system over a single zip store. The store is registered with the base class's closer, so
 * closing the file system closes the archive. It then asks the provider to close the file system
 * too. Whether it is open is decided by the provider, not kept here. Paths it creates are ZipPath
 * instances bound to this file system.
 */
package com.garnorio.nio.zipfs;

import com.garnorio.nio.spi.archive.ArchiveFileSystem;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.Set;

public class ZipFileSystem extends ArchiveFileSystem {
    private final ZipFileStore store;

    protected ZipFileSystem(ZipFileSystemProvider provider, ZipFileStore store) {
	super(provider);
	this.store = Preconditions.checkNotNull(store);
	// Registering here ties the archive's lifetime to super.close().
	closer().register(store);
    }

    @Override
    protected ZipFileStore getFileStore() {
	return store;
    }

    @Override
    public ZipFileSystemProvider provider() {
	return (ZipFileSystemProvider) super.provider();
    }

    @Override
    public boolean isOpen() {
	return provider().isOpen(this);
    }

    @Override
    public void close() throws IOException {
	try {
	    // The finally block makes sure the provider is told even when closing the store throws.
	    super.close();
	} finally {
	    provider().close(this);
	}
    }

    @Override
    public Set<String> supportedFileAttributeViews() {
	// Returns a new immutable set on each call; "basic" and "zip" are the only names reported.
	return ImmutableSet.of("basic", "zip");
    }

    @Override
    protected ZipPath newPath(String toStringValue) {
	return new ZipPath(this, toStringValue);
    }
}
