/*
 * Opens a ZIP file system only after sniffing the leading bytes of the archive, and rejects
 * anything without a ZIP signature before any store is built.
 */
package com.garnorio.nio.zipfs;

import com.garnorio.nio.spi.archive.ArchiveFileSystemProvider;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Path;
import java.util.Map;

import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

/**
 * Provider of read-only file systems over ZIP archives, scheme "zip".
 */
public class ZipFileSystemProvider extends ArchiveFileSystemProvider {

    /**
     * Enough leading bytes for the ZIP signature check.
     */
    private static final int SIGNATURE_BYTES_USED = 4;

    @Override
    public String getScheme() {
	return "zip";
    }

    @Override
    public ZipPath getPath(URI uri) {
	return (ZipPath) super.getPath(uri);
    }

    @Override
    protected ZipFileSystem newArchiveFileSystem(Path path, Map<String, ?> env) throws IOException {
	try (SeekableByteChannel channel = checkReadable(path)) {
	    ByteBuffer signature = ByteBuffer.allocate(SIGNATURE_BYTES_USED);
	    channel.read(signature);
	    // After the read, position() is the count of bytes obtained, so a file shorter than four
	    // bytes is judged only on the bytes it has.
	    if (!ZipArchiveInputStream.matches(signature.array(), signature.position())) {
		throw new UnsupportedOperationException("not a ZIP archive");
	    }
	}
	// The probe channel is already closed here; the store is built from the path and the env
	// settings.
	return new ZipFileSystem(this, new ZipFileStore(path, ZipFileStoreAttributeViewImpl.create(env)));
    }
}
