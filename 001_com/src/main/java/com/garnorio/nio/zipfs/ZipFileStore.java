/*
 * A file store over a single zip archive. It opens the archive once, using the encoding and the
 * Unicode extra-field flag from its store attribute view, and keeps it open until close. Paths
 * read entries and byte channels through zipFile(). The view named "zip" and the attributes
 * "zip:encoding" and "zip:useUnicodeExtraFields" are handled here. Anything else goes to
 * ArchiveFileStore.
 */
package com.garnorio.nio.zipfs;

import com.garnorio.nio.file.attribute.ZipFileAttributeView;
import com.garnorio.nio.file.attribute.ZipFileStoreAttributeView;
import com.garnorio.nio.spi.archive.ArchiveFileStore;
import com.google.common.base.Objects;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttributeView;
import java.nio.file.attribute.FileStoreAttributeView;

import org.apache.commons.compress.archivers.zip.ZipFile2;

public class ZipFileStore extends ArchiveFileStore {
    private final ZipFileStoreAttributeView attributes;
    private final ZipFile2 zipFile;

    protected ZipFileStore(Path zipPath, ZipFileStoreAttributeView attributes) throws IOException {
	super(zipPath);
	this.attributes = attributes;
	// The archive is opened here, so a failure to read it surfaces as an IOException from the
	// constructor.
	this.zipFile = new ZipFile2(zipPath, attributes.encoding().toString(), attributes.useUnicodeExtraFields());
    }

    /**
     * Shared by every path of the file system, so closing the store ends reads for all of them.
     */
    protected ZipFile2 zipFile() {
	return zipFile;
    }

    @Override
    public String type() {
	return "zip";
    }

    @Override
    public void close() throws IOException {
	zipFile.close();
    }

    @Override
    public boolean supportsFileAttributeView(Class<? extends FileAttributeView> type) {
	// Answers true for the zip view class itself only; subtypes and other views are left to the
	// base class.
	if (type.equals(ZipFileAttributeView.class)) {
	    return true;
	}
	return super.supportsFileAttributeView(type);
    }

    @Override
    public boolean supportsFileAttributeView(String name) {
	if (Objects.equal(name, "zip")) {
	    return true;
	}
	return super.supportsFileAttributeView(name);
    }

    @Override
    public <V extends FileStoreAttributeView> V getFileStoreAttributeView(Class<V> type) {
	if (type.equals(ZipFileStoreAttributeView.class)) {
	    return type.cast(attributes);
	}
	return super.getFileStoreAttributeView(type);
    }

    @Override
    public Object getAttribute(String attribute) throws IOException {
	// Keys are matched in full, including the "zip:" prefix; for example "encoding" alone goes to
	// the base class.
	switch (attribute) {
	case "zip:encoding":
	    return attributes.encoding();

	case "zip:useUnicodeExtraFields":
	    return attributes.useUnicodeExtraFields();

	default:
	    return super.getAttribute(attribute);
	}
    }
}
