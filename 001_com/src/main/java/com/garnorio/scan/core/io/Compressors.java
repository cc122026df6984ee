/*
 * Picks and builds decompressing input streams for the Compressor kinds: GZIP, BZIP2, XZ, LZMA and
 * NONE. It also judges from the compressed size whether decompressing is expensive, with a looser
 * limit for gzip than for the other three formats.
 */
package com.garnorio.scan.core.io;

import com.garnorio.nio.file.attribute.Compressor;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.lzma.LZMACompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;

public class Compressors {
    private Compressors() {
    }

    public static void checkCompression(String scheme, Compressor compression) {
    }

    /**
     * If the file size cannot be read, the input counts as cheap rather than the exception
     * propagating.
     */
    public static boolean isExpensive(Compressor compression, Path path) {
	try {
	    return Compressors.isExpensive(compression, Files.size(path));
	} catch (IOException e) {
	    return false;
	}
    }

    public static boolean isExpensive(Compressor compression, long size) {
	switch (compression) {
	case GZIP:
	    // Gzip is expensive only above 8 MiB, that is 8,388,608 bytes.
	    return size > (8 * 1024 * 1024);

	case BZIP2:
	case XZ:
	case LZMA:
	    // These formats are expensive above 400 KiB (409,600 bytes); for example, a 1 MiB input is
	    // expensive here but not for GZIP.
	    return size > (400 * 1024);

	default:
	    // NONE and any other value are never expensive.
	    return false;
	}
    }

    public static InputStream createCompressorStream(Compressor compression, InputStream inputStream) throws IOException {
	switch (compression) {
	case GZIP:
	    return new GzipCompressorInputStream(inputStream);

	case BZIP2:
	    // BZIP2, XZ and LZMA get a BufferedInputStream under the decoder; gzip reads the stream it
	    // is given directly.
	    return new BZip2CompressorInputStream(new BufferedInputStream(inputStream));

	case XZ:
	    return new XZCompressorInputStream(new BufferedInputStream(inputStream));

	case LZMA:
	    return new LZMACompressorInputStream(new BufferedInputStream(inputStream));

	case NONE:
	    // No compression still adds buffering, so every branch returns a new wrapper around the
	    // given stream.
	    return new BufferedInputStream(inputStream);

	default:
	    throw new IllegalStateException("unknown compresion: " + compression);
	}
    }
}
