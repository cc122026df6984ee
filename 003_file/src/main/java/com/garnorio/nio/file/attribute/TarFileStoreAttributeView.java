/*
 * Declares store-wide tar settings: block and record sizes as ints, the Charset reported by
 * encoding(), and the Compressor in use.
 */
package com.garnorio.nio.file.attribute;

import java.nio.charset.Charset;
import java.nio.file.attribute.FileStoreAttributeView;

public interface TarFileStoreAttributeView extends FileStoreAttributeView {
    public static final String NAME = "tar";

    public int blockSize();

    public int recordSize();

    public Charset encoding();

    public Compressor compression();
}
