package com.garnorio.nio.spi.archive;

import com.garnorio.scan.core.io.Closer;
import com.garnorio.scan.core.nio.file.PatternPathMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.WatchService;
import java.nio.file.attribute.UserPrincipalLookupService;

/**
 * Read-only file system over one archive, with the single root "/" and "/" as separator. What is
 * registered with its closer is closed with it.
 */
public abstract class ArchiveFileSystem extends FileSystem {

    private final ArchiveFileSystemProvider provider;

    private final Closer closer = Closer.create();

    protected ArchiveFileSystem(ArchiveFileSystemProvider provider) {
        this.provider = Preconditions.checkNotNull(provider);
    }

    protected final Closer closer() {
        return closer;
    }

    protected abstract ArchiveFileStore getFileStore();

    protected abstract ArchiveEntryPath<?> newPath(String path);

    /**
     * Answers the "glob" and "regex" syntaxes; the pattern applies to the whole path string.
     */
    protected PathMatcher getPathMatcher(String syntax, String pattern) {
        if (syntax.equals("regex")) {
            return new PatternPathMatcher(pattern);
        }
        if (syntax.equals("glob")) {
            final PathMatcher glob = FileSystems.getDefault().getPathMatcher("glob:" + pattern);
            return new PathMatcher() {
                @Override
                public boolean matches(Path path) {
                    return glob.matches(FileSystems.getDefault().getPath(path.toString()));
                }
            };
        }
        throw new UnsupportedOperationException("syntax not supported: " + syntax);
    }

    @Override
    public ArchiveFileSystemProvider provider() {
        return provider;
    }

    /**
     * Open while its provider still maps it.
     */
    @Override
    public boolean isOpen() {
        return provider.isOpen(this);
    }

    /**
     * Closes what is registered with its closer, and has its provider forget it.
     */
    @Override
    public void close() throws IOException {
        try {
            closer.close();
        } finally {
            provider.close(this);
        }
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public String getSeparator() {
        return "/";
    }

    @Override
    public Iterable<Path> getRootDirectories() {
        return ImmutableList.<Path> of(newPath("/"));
    }

    @Override
    public Iterable<FileStore> getFileStores() {
        return ImmutableList.<FileStore> of(getFileStore());
    }

    @Override
    public Path getPath(String first, String... more) {
        return newPath(more.length == 0 ? first : first + "/" + Joiner.on('/').join(more));
    }

    @Override
    public PathMatcher getPathMatcher(String syntaxAndPattern) {
        int colon = syntaxAndPattern.indexOf(':');
        if (colon <= 0) {
            throw new IllegalArgumentException("syntax:pattern expected: " + syntaxAndPattern);
        }
        return getPathMatcher(syntaxAndPattern.substring(0, colon), syntaxAndPattern.substring(colon + 1));
    }

    @Override
    public UserPrincipalLookupService getUserPrincipalLookupService() {
        throw new UnsupportedOperationException();
    }

    @Override
    public WatchService newWatchService() {
        throw new UnsupportedOperationException();
    }
}
