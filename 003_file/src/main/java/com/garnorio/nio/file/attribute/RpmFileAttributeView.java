/*
 * Declares a per-file attribute view for rpm stores that adds no members and only redeclares
 * name().
 */
package com.garnorio.nio.file.attribute;

import java.nio.file.attribute.FileAttributeView;

public interface RpmFileAttributeView extends FileAttributeView {
    public static final String NAME = "rpm";

    @Override
    public String name();
}
