/*
 * Declares a per-file attribute view for tar stores that adds no members and only redeclares
 * name().
 */
package com.garnorio.nio.file.attribute;

import java.nio.file.attribute.FileAttributeView;

public interface TarFileAttributeView extends FileAttributeView {
    public static final String NAME = "tar";

    @Override
    public String name();
}
