/*
 * Declares store-wide zip settings: the Charset from encoding() and a flag telling whether Unicode
 * extra fields are used.
 */
package com.garnorio.nio.file.attribute;

import java.nio.charset.Charset;
import java.nio.file.attribute.FileStoreAttributeView;

public interface ZipFileStoreAttributeView extends FileStoreAttributeView {
    public static final String NAME = "zip";

    public Charset encoding();

    public boolean useUnicodeExtraFields();
}
