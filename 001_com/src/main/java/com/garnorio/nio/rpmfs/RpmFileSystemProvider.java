package com.garnorio.nio.rpmfs;

import com.garnorio.nio.spi.archive.ArchiveFileSystemProvider;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Path;
import java.util.Map;

/**
 * Provider of read-only file systems over the payload of RPM files, scheme "rpm".
 */
public class RpmFileSystemProvider extends ArchiveFileSystemProvider {

	@Override
	public String getScheme() {
		return "rpm";
	}

	@Override
	public RpmPath getPath(URI uri) {
		return (RpmPath) super.getPath(uri);
	}

	@Override
	protected RpmFileSystem newArchiveFileSystem(Path path, Map<String, ?> env) throws IOException {
		try (SeekableByteChannel channel = checkReadable(path)) {
			ByteBuffer signature = ByteBuffer.allocate(4);
			channel.read(signature);
			signature.flip();
			if (!RpmParser.matches(signature)) {
				throw new UnsupportedOperationException("not an RPM file");
			}
		}
		return new RpmFileSystem(this, new RpmFileStore(path));
	}
}
