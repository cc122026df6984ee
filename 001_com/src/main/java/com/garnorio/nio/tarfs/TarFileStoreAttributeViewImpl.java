/*
 * Holds the fixed settings of a TAR file store: block size, record size, character encoding and
 * compression. create() reads the first three from the environment map under the keys "blockSize",
 * "recordSize" and "encoding". A missing key falls back to the commons-compress TAR defaults or
 * UTF-8. Compression is passed in by the caller rather than read from the map. TarFileStore reads
 * these values to configure each TarArchiveInputStream and its decompressor.
 */
package com.garnorio.nio.tarfs;

import com.garnorio.nio.file.attribute.Compressor;
import com.garnorio.nio.file.attribute.TarFileStoreAttributeView;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.compress.archivers.tar.TarConstants;

public final class TarFileStoreAttributeViewImpl implements TarFileStoreAttributeView {

    private final int blockSize;

    private final int recordSize;

    private final Charset encoding;

    private final Compressor compression;

    private TarFileStoreAttributeViewImpl(int blockSize, int recordSize, Charset encoding, Compressor compression) {
        this.blockSize = blockSize;
        this.recordSize = recordSize;
        // Encoding and compression are required, and null fails with NullPointerException at
        // construction.
        this.encoding = Preconditions.checkNotNull(encoding);
        this.compression = Preconditions.checkNotNull(compression);
    }

    public static TarFileStoreAttributeView create(Compressor compression, Map<String, ?> env) {
        // A null or missing key takes the default, while a value of another type fails with
        // ClassCastException at the cast.
        int blockSize = Optional.fromNullable((Integer) env.get("blockSize")).or(TarConstants.DEFAULT_BLKSIZE);
        int recordSize = Optional.fromNullable((Integer) env.get("recordSize")).or(TarConstants.DEFAULT_RCDSIZE);
        Charset encoding = Optional.fromNullable((Charset) env.get("encoding")).or(StandardCharsets.UTF_8);

        return new TarFileStoreAttributeViewImpl(blockSize, recordSize, encoding, compression);
    }

    public String name() {
        return "tar";
    }

    @Override
    public int blockSize() {
        return blockSize;
    }

    @Override
    public int recordSize() {
        return recordSize;
    }

    @Override
    public Charset encoding() {
        return encoding;
    }

    @Override
    public Compressor compression() {
        return compression;
    }
}
