/*
 * Declares store-wide rpm settings: the block size as an int, the Charset reported by encoding(),
 * and the payload Compressor.
 */
package com.garnorio.nio.file.attribute;

import java.nio.charset.Charset;
import java.nio.file.attribute.FileStoreAttributeView;

public interface RpmFileStoreAttributeView extends FileStoreAttributeView {
    public static final String NAME = "rpm";

    public enum RpmVersion {
        v3_0,
        v3_1,
        v4_0
    };

    public int blockSize();

    public Charset encoding();

    public Compressor payloadCompressor();
}
