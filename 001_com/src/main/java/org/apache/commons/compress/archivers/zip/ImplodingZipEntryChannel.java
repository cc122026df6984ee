/*
 * Decodes zip entries stored with the imploding method by wrapping the compressed slice, buffered,
 * in an ExplodingInputStream set up with the entry's dictionary size and tree count. The parent
 * class runs the decode once and serves the result as a seekable channel.
 */
package org.apache.commons.compress.archivers.zip;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.SeekableByteChannel;

public class ImplodingZipEntryChannel extends FilterStreamZipEntryChannel {

    private final int dictionarySize;
    private final int numberOfTrees;

    ImplodingZipEntryChannel(SeekableByteChannel archiveChannel, long offset, long size, long compressedSize, int dictionarySize, int numberOfTrees)
            throws IOException {
        super(archiveChannel, offset, size, compressedSize);
        this.dictionarySize = dictionarySize;
        this.numberOfTrees = numberOfTrees;
    }

    @Override
    protected InputStream filter(InputStream in) throws IOException {
        return new ExplodingInputStream(dictionarySize, numberOfTrees, new BufferedInputStream(in));
    }

}
