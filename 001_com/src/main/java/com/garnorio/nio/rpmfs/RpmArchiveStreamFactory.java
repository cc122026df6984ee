package com.garnorio.nio.rpmfs;

import com.garnorio.nio.file.attribute.RpmFileStoreAttributeView;
import com.garnorio.nio.spi.archive.StreamArchiveFileStore;
import com.garnorio.scan.core.io.Compressors;
import com.google.common.base.Optional;
import com.google.common.io.ByteStreams;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.cpio.CpioArchiveInputStream;

/**
 * Opens the cpio payload of an RPM file from its start: from the parser's decompressed copy where
 * it made one, else from the RPM file past its headers. Closing it deletes that copy.
 */
class RpmArchiveStreamFactory extends StreamArchiveFileStore.ArchiveStreamFactory<ArchiveInputStream, ArchiveEntry>
		implements Closeable {

	private final Path rpmFile;
	private final long payloadOffset;
	private final Optional<Path> payloadFile;
	private final RpmFileStoreAttributeView attributes;

	RpmArchiveStreamFactory(Path rpmFile, RpmParser parser) {
		this.rpmFile = rpmFile;
		this.payloadOffset = parser.getPayloadOffset();
		this.payloadFile = parser.payloadFileResult();
		this.attributes = parser.attributesResult();
	}

	/**
	 * The cpio archive stream over an RPM payload that is no longer compressed.
	 */
	static ArchiveInputStream createArchiveStream(InputStream payload, RpmFileStoreAttributeView attributes) {
		return new CpioArchiveInputStream(payload, attributes.blockSize(), attributes.encoding().name());
	}

	@Override
	public ArchiveInputStream openStream() throws IOException {
		if (payloadFile.isPresent()) {
			return createArchiveStream(Files.newInputStream(payloadFile.get()), attributes);
		}
		InputStream in = Files.newInputStream(rpmFile);
		ByteStreams.skipFully(in, payloadOffset);
		return createArchiveStream(Compressors.createCompressorStream(attributes.payloadCompressor(), in), attributes);
	}

	@Override
	public void close() throws IOException {
		if (payloadFile.isPresent()) {
			Files.deleteIfExists(payloadFile.get());
		}
	}
}
