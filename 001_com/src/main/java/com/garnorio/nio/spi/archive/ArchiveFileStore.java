package com.garnorio.nio.spi.archive;

import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileAttributeView;
import java.nio.file.attribute.FileStoreAttributeView;

/**
 * The one file store of an archive file system; its name is the archive's file name, and its
 * attribute "&lt;type&gt;:path" is the archive's path.
 */
public abstract class ArchiveFileStore extends FileStore implements Closeable {

    private final Path archivePath;

    protected ArchiveFileStore(Path archivePath) {
        this.archivePath = Preconditions.checkNotNull(archivePath);
    }

    final Path archivePath() {
        return archivePath;
    }

    @Override
    public String name() {
        return archivePath.getFileName().toString();
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public long getTotalSpace() throws IOException {
        return Files.size(archivePath);
    }

    @Override
    public long getUsableSpace() {
        return 0;
    }

    @Override
    public long getUnallocatedSpace() {
        return 0;
    }

    @Override
    public boolean supportsFileAttributeView(Class<? extends FileAttributeView> type) {
        return type.equals(BasicFileAttributeView.class);
    }

    @Override
    public boolean supportsFileAttributeView(String name) {
        return "basic".equals(name);
    }

    @Override
    public <V extends FileStoreAttributeView> V getFileStoreAttributeView(Class<V> type) {
        return null;
    }

    @Override
    public Object getAttribute(String attribute) throws IOException {
        if (attribute.equals(type() + ":path")) {
            return archivePath;
        }
        throw new UnsupportedOperationException("attribute not supported: " + attribute);
    }
}
