/*
 * Declares a per-file attribute view for zip stores that adds no members and only redeclares
 * name().
 */
package com.garnorio.nio.file.attribute;

import java.nio.file.attribute.FileAttributeView;

public interface ZipFileAttributeView extends FileAttributeView {
    public static final String NAME = "zip";

    @Override
    public String name();
}
