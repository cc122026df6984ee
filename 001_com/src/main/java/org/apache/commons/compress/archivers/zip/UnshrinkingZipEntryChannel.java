/*
 * Decodes zip entries stored with the shrinking method by wrapping the compressed slice in an
 * UnshrinkingInputStream, while the parent class decodes once and serves the result as a channel.
 */
package org.apache.commons.compress.archivers.zip;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.SeekableByteChannel;

public class UnshrinkingZipEntryChannel extends FilterStreamZipEntryChannel {

    UnshrinkingZipEntryChannel(SeekableByteChannel archiveChannel, long offset, long size, long compressedSize) throws IOException {
        super(archiveChannel, offset, size, compressedSize);
    }

    @Override
    protected InputStream filter(InputStream in) throws IOException {
        return new UnshrinkingInputStream(in);
    }

}
