/*
 * Opens a TAR archive as a file system after sniffing its first bytes. Up to six leading bytes
 * identify gzip, bzip2, xz or LZMA compression. The first 512-byte record is then read,
 * decompressed when needed, and checked against the TAR header checksum. The detected compression
 * is recorded in the new store's attributes.
 */
package com.garnorio.nio.tarfs;

import com.garnorio.nio.file.attribute.Compressor;
import com.garnorio.nio.spi.archive.ArchiveFileSystemProvider;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Path;
import java.util.Map;

import org.apache.commons.compress.archivers.tar.TarConstants;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.lzma.LZMACompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;

public class TarFileSystemProvider extends ArchiveFileSystemProvider {

	private static final int MAX_COMPRESSION_SIGNATURE_BYTES_USED = 6;

	@Override
	public String getScheme() {
		return "tar";
	}

	@Override
	public TarPath getPath(URI uri) {
		return (TarPath) super.getPath(uri);
	}

	@Override
	protected TarFileSystem newArchiveFileSystem(Path path, Map<String, ?> env) throws IOException,
			UnsupportedOperationException {
		Compressor compression = Compressor.NONE;
		try (SeekableByteChannel channel = checkReadable(path)) {
			// The buffer holds one full TAR record, but the limit caps the first read at six
			// bytes, which is enough for the signature checks below.
			ByteBuffer signature = ByteBuffer.allocate(TarConstants.DEFAULT_RCDSIZE);
			signature.limit(MAX_COMPRESSION_SIGNATURE_BYTES_USED);
			channel.read(signature);
			// signature length may be less than MAX_COMPRESSION_SIGNATURE_BYTES_USED
			signature.flip();
			if (GzipCompressorInputStream.matches(signature.array(), signature.remaining())) {
				compression = Compressor.GZIP;
				// A compressed archive is read again from offset 0 through the matching
				// decompressor, so the header check sees decompressed bytes. A single read may
				// fill less than the 512-byte buffer.
				signature.clear();
				Channels.newChannel(new GzipCompressorInputStream(Channels.newInputStream(channel.position(0))))
						.read(signature);
			} else if (BZip2CompressorInputStream.matches(signature.array(), signature.remaining())) {
				compression = Compressor.BZIP2;
				signature.clear();
				Channels.newChannel(new BZip2CompressorInputStream(Channels.newInputStream(channel.position(0))))
						.read(signature);
			} else if (XZCompressorInputStream.matches(signature.array(), signature.remaining())) {
				compression = Compressor.XZ;
				signature.clear();
				Channels.newChannel(new XZCompressorInputStream(Channels.newInputStream(channel.position(0))))
						.read(signature);
			} else if (LZMACompressorInputStream.matches(signature.array(), signature.remaining())) {
				compression = Compressor.LZMA;
				signature.clear();
				Channels.newChannel(new LZMACompressorInputStream(Channels.newInputStream(channel.position(0))))
						.read(signature);
			} else {
				// For an uncompressed archive, the bytes already read are kept and the rest of the
				// record is filled from the channel. For example, after six bytes the position
				// becomes 6 and the limit 512, so the read appends up to 506 bytes.
				signature.position(signature.limit()).limit(signature.capacity());
				channel.read(signature);
			}
			// Flipping leaves exactly the bytes gathered above for the checksum test. A mismatch
			// is reported as UnsupportedOperationException, not as an IOException.
			if (!TarArchiveChecksum.matches(signature.array(), signature.flip().remaining())) {
				throw new UnsupportedOperationException("not a TAR archive");
			}
		}
		return new TarFileSystem(this, new TarFileStore(path, TarFileStoreAttributeViewImpl.create(compression, env)));
	}

}
