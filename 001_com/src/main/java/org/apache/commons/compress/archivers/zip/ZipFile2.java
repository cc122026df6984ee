package org.apache.commons.compress.archivers.zip;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

/**
 * A ZIP file read through a seekable channel of a {@link Path} on any file system, so that an
 * archive nested in another one opens in place. Each entry is read through a channel of its own.
 */
public class ZipFile2 extends ZipFile {

    private final SeekableByteChannel archiveChannel;

    public ZipFile2(Path path, String encoding, boolean useUnicodeExtraFields) throws IOException {
        this(Files.newByteChannel(path, StandardOpenOption.READ), path.toString(), encoding, useUnicodeExtraFields);
    }

    private ZipFile2(SeekableByteChannel archiveChannel, String archiveName, String encoding, boolean useUnicodeExtraFields)
            throws IOException {
        super(archiveChannel, archiveName, encoding, useUnicodeExtraFields);
        // Kept so that entry channels read from the same channel that the superclass parsed.
        this.archiveChannel = archiveChannel;
    }

    /**
     * A channel over the entry's uncompressed content.
     */
    public SeekableByteChannel getByteChannel(ZipArchiveEntry entry) throws IOException {
        long offset = entry.getDataOffset();
        ZipMethod method = ZipMethod.getMethodByCode(entry.getMethod());
        // An unknown method code gives null, which goes to the default branch instead of throwing
        // a NullPointerException in the switch.
        switch (method == null ? ZipMethod.UNKNOWN : method) {
        case STORED:
            // Stored data is read in place, and its length in the archive is the entry size.
            return new ZipEntryChannel(archiveChannel, offset, entry.getSize());
        case DEFLATED:
            // Inflater(true) expects raw deflate data, as ZIP entries hold it, with no zlib
            // header.
            return new FilterStreamZipEntryChannel(archiveChannel, offset, entry.getSize(), entry.getCompressedSize()) {
                @Override
                protected InputStream filter(InputStream in) {
                    // the inflater needs one dummy byte after the deflated data
                    return new InflaterInputStream(new SequenceInputStream(in, new ByteArrayInputStream(new byte[1])),
                            new Inflater(true));
                }
            };
        case UNSHRINKING:
            return new UnshrinkingZipEntryChannel(archiveChannel, offset, entry.getSize(), entry.getCompressedSize());
        case IMPLODING:
            // Imploding needs the dictionary size and tree count that are recorded in the
            // general-purpose flags.
            return new ImplodingZipEntryChannel(archiveChannel, offset, entry.getSize(), entry.getCompressedSize(),
                    entry.getGeneralPurposeBit().getSlidingDictionarySize(),
                    entry.getGeneralPurposeBit().getNumberOfShannonFanoTrees());
        default:
            // Any other method fails, and the message names the entry.
            throw new ZipException("unsupported compression method " + entry.getMethod() + " of " + entry.getName());
        }
    }
}
