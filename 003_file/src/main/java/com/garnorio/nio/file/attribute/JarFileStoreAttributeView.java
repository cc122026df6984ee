/*
 * Declares a file-store-level view exposing one Manifest for the whole store, alongside the
 * per-file JarFileAttributeView.
 */
package com.garnorio.nio.file.attribute;

import java.nio.file.attribute.FileStoreAttributeView;
import java.util.jar.Manifest;

public interface JarFileStoreAttributeView extends FileStoreAttributeView {
    public static final String NAME = "jar";

    public Manifest manifest();
}
