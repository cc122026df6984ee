/*
 * Declares a per-file attribute view that exposes an entry's java.util.jar manifest Attributes,
 * its code signers and its certificates.
 */
package com.garnorio.nio.file.attribute;

import java.nio.file.attribute.FileAttributeView;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.util.List;
import java.util.jar.Attributes;

public interface JarFileAttributeView extends FileAttributeView {
    /**
     * The same string is used by JarFileStoreAttributeView.NAME.
     */
    public static final String NAME = "jar";

    public Attributes attributes();

    public List<CodeSigner> codeSigners();

    public List<Certificate> certificates();
}
