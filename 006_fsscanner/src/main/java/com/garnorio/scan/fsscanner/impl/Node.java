package com.garnorio.scan.fsscanner.impl;

import com.garnorio.scan.api.NodeType;
import com.google.common.base.Objects;

import java.net.URI;
import java.nio.file.Path;

import org.springframework.util.Assert;

/**
 * Bean definition of a node in the filesystem.
 */
public class Node {

    // The relative path of the node based on the basePath
    private final Path path;

    // The path of the root directory of the relative path
    // for a standard directory walk this is the same as the directory being walked
    // for a nested archive walk this is the Path of the root archive
    private final Path basePath;

    private final NodeType type;

    private final Node parent;

    // The URI location of the node, includes absolute and relative Path information
    private final URI absArchiveUri;

    // The URI location of the node, relative Path information only, no absolute information
    private final URI relArchiveUri;

    /**
     * Path and type must be non-null. Base path, parent and both URIs may be null.
     */
    public Node(final Path path, final NodeType type, final Node parent, final URI absArchiveUri,
            final Path basePath, final URI relArchiveUri) {
        Assert.notNull(path);
        Assert.notNull(type);
        this.path = path;
        this.basePath = basePath;
        this.type = type;
        this.parent = parent;
        this.absArchiveUri = absArchiveUri;
        this.relArchiveUri = relArchiveUri;
    }

    public Path getPath() {
        return path;
    }

    public Path getBasePath() {
        return basePath;
    }

    /**
     * Falls back to the relative path when basePath is null or cannot resolve it, for example when
     * the two paths belong to different file systems.
     */
    public Path getFullPath() {
        Path resolvedPath = null;
        try {
            resolvedPath = basePath.resolve(path);
        } catch (final Exception e) {
            resolvedPath = path;
        }
        return resolvedPath;
    }

    public NodeType getType() {
        return type;
    }

    public Node getParent() {
        return parent;
    }

    public boolean isFile() {
        return NodeType.FILE.equals(type);
    }

    public boolean isArchive() {
        return NodeType.ARCHIVE.equals(type);
    }

    public boolean isDirectory() {
        return NodeType.DIRECTORY.equals(type);
    }

    public URI getAbsArchiveUri() {
        return absArchiveUri;
    }

    public URI getRelArchiveUri() {
        return relArchiveUri;
    }

    /**
     * Returns the nearest archive URI, checking this node first and then its ancestors. It is null
     * only when no node in the chain has one.
     */
    public URI getChainedArchiveUri() {
        if (absArchiveUri != null) {
            return absArchiveUri;
        }
        if (parent == null) {
            return null;
        } else {
            return parent.getChainedArchiveUri();
        }
    }

    @Override
    public String toString() {
        // Includes the parent, so the output repeats the whole ancestor chain.
        return Objects.toStringHelper(this).omitNullValues()
                .add("path", path)
                .add("basePath", basePath)
                .add("type", type)
                .add("parent", parent)
                .add("absArchiveUri", absArchiveUri)
                .add("relArchiveUri", relArchiveUri)
                .toString();
    }
}
