package com.garnorio.scan.fsscanner.impl;

import com.garnorio.nio.file.MoreFileSystems;
import com.garnorio.scan.api.NodeType;
import com.garnorio.scan.fsscanner.util.ArchivesUtil;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.ProviderNotFoundException;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Walks the filesystem and all of its archives and delegates the files and archives to its {@link INodeVisitor}. NOTE:
 * Instances of this class are NOT thread safe. Do not run ANY concurrent methods on the same instance. User's should
 * check and re-define as necessary.
 *
 */
public class NodeWalker<T> {

    /**
     * A drive root marker such as the one in "C:\dir"; the drive letter is cut off with it.
     */
    private static final String DOS_DRIVE_AND_PATH_SEPARATOR = ":\\";

    private static final String URI_SEPARATOR = "/";

    /**
     * Separator between an archive's location and the entries inside it.
     */
    private static final String ARCHIVE_FILE_SEPARATOR = "!/";

    /**
     * This is a list of the exact folder Path names that should be ignored
     */
    private static final Set<Path> FOLDERS_TO_SKIP = ImmutableSet.of(
            Paths.get("__MACOSX"));

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final INodeVisitor<T> visitor;

    private final boolean includeSymlinks;

    public NodeWalker(final INodeVisitor<T> visitor) {
        this.visitor = visitor;
        // Read once per walker, so changing the property only affects walkers created afterwards.
        this.includeSymlinks = Boolean.parseBoolean(
                System.getProperty("blackduck.scan.includeSymlinks", "false"));
    }

    public T walk(final Path path, final Path basePath) {
        Node node = null;
        try {
            // If creating the root node fails, the visitor gets that failure and nothing is walked.
            node = createNode(path, null, basePath);
        } catch (final Exception e) {
            logger.error(e.getMessage());
            visitor.visitFailed(node, null, e);
            return null;
        }
        return walk(node, null, basePath);
    }

    private Node createNode(Path path, final Node parent, final Path basePath) throws Exception {
        logger.debug("createNode()...  path:'{}' - parent:'{}')...", path, parent);
        // Links are not followed here, so a symlink to a directory is treated as an archive or a
        // file.
        final NodeType type = Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS) ? NodeType.DIRECTORY :
                ArchivesUtil.isArchive(path) ? NodeType.ARCHIVE : NodeType.FILE;
        logger.debug("createNode() RETURN nodeType:'{}' for path:'{}')", type, path);
        // Entries from inside an archive live on another file system and do not start with
        // basePath, so they keep their own paths.
        if (path.startsWith(basePath)) {
            path = basePath.relativize(path);
        }

        Path resolvedPath = null;
        try {
            resolvedPath = basePath.resolve(path);
        } catch (final Exception e) {
            resolvedPath = path;
        }

        final URI absArchiveUri = getArchiveUriString(type, resolvedPath, path, parent, true);
        final URI relArchiveUri = getArchiveUriString(type, path, path, parent, false);

        final Node node = new Node(path, type, parent, absArchiveUri, basePath, relArchiveUri);
        logger.debug("createNode: path:{} - archiveUri: {} - RETURN node:'{}' ", path, absArchiveUri, node);
        return node;
    }

    /**
     * Backslashes become forward slashes, and spaces, $, #, { and } are percent-escaped. Other
     * reserved characters still make URI.create throw. For example "a b#1" becomes "a%20b%231".
     */
    private URI cleanArchiveURI(Path path, String absArchiveString) throws Exception {
        String cleanedUpPath = absArchiveString;

        // URI string cannot have spaces or some other characters unescaped
        try {
            cleanedUpPath = absArchiveString.replaceAll(" ", "%20");
            cleanedUpPath = cleanedUpPath.replace('\\', '/');
            cleanedUpPath = cleanedUpPath.replace("$", "%24");
            cleanedUpPath = cleanedUpPath.replace("#", "%23");
            cleanedUpPath = cleanedUpPath.replace("{", "%7B");
            cleanedUpPath = cleanedUpPath.replace("}", "%7D");

            return URI.create(cleanedUpPath);
        } catch (Exception ex) {
            logger.info("createNode - FAILED URL.create(cleanedUpPath), re-throw: {}", path, cleanedUpPath, ex);
            throw ex;
        }
    }

    private URI getArchiveUriString(final NodeType type, final Path path, final Path arhiveCtxPath, final Node parent,
            final boolean absolute) throws Exception {
        String result;
        if (NodeType.ARCHIVE.equals(type)) {
            // The relative form has no scheme, so the result reads like "parentURI" +
            // "inner.jar!/".
            final String schema = absolute ? ArchivesUtil.getArchiveSchema(path) : "";

            final String absolutePathString = absolute ? path.toAbsolutePath().toString() : path.toString();
            String pathName;
            if (absolutePathString.indexOf(File.separator) == 0) {
                pathName = absolutePathString.substring(1); // For Linux / OSX, path starts with / or \
            } else if (absolutePathString.contains(DOS_DRIVE_AND_PATH_SEPARATOR)) {
                pathName = StringUtils.substringAfter(absolutePathString, DOS_DRIVE_AND_PATH_SEPARATOR);
            } else {
                pathName = absolutePathString;
            }

            // A parent's "file:" URI marks plain filesystem ancestry, not an enclosing archive, so
            // it adds no prefix.
            String parentArchiveContext = getParentArchive(parent, absolute);
            if (parentArchiveContext.startsWith("file:")) {
                parentArchiveContext = ""; // Handle parent file not included
            }

            result = schema + parentArchiveContext + pathName + ARCHIVE_FILE_SEPARATOR;
        } else {
            if (parent == null) {
                // Every non-archive root gets a "file:" URI. Its children inherit their parent's
                // URI, so a file's URI points to the nearest enclosing archive.
                result = new StringBuilder().append("file:").append(path.toAbsolutePath()).toString();
            } else {
                result = absolute ? parent.getAbsArchiveUri().toString() : parent.getRelArchiveUri().toString();
            }
        }
        logger.debug("getArchiveUriString(path:'{}') - result: {}", path, result);
        // A bare "!/" with nothing in front of it is treated as no archive location.
        final String theArchiveStr = ARCHIVE_FILE_SEPARATOR.equals(result) ? "" : result;
        URI archiveUri = null;

        if (theArchiveStr != null) {
            archiveUri = cleanArchiveURI(arhiveCtxPath, theArchiveStr);
        }
        return archiveUri;
    }

    private String getParentArchive(final Node parent, final boolean absolute) {
        if (parent != null) {
            if (absolute) {
                return parent.getAbsArchiveUri() == null ? "" : parent.getAbsArchiveUri().toString();
            } else {
                return parent.getRelArchiveUri() == null ? "" : parent.getRelArchiveUri().toString();
            }
        }
        return "";
    }

    private T walk(final Node node, final T parent, final Path basePath) {
        T tNode = null;
        try {
            if (node.isFile()) {
                tNode = visitor.visitLeaf(node, parent, basePath);
            } else {
                // Directories & Archives
                tNode = makeComposite(node, parent, basePath);
            }
        } catch (final Exception e) {
            visitor.visitFailed(node, parent, e);
        }
        return tNode;
    }

    /*
     * This function process a directory (pre, walk, post) and archive (pre,walk,post)
     */
    private T makeComposite(final Node node, final T tParent, final Path basePath) throws IOException {
        T tNode = null;
        try {
            // visitPost is skipped if anything fails, and visitFailed then receives the element
            // from visitPre when there is one.
            tNode = visitor.visitPre(node, tParent, basePath);
            // Only dive into Archive on non-0 bytes
            if (node.isArchive() && (Files.size(node.getFullPath()) > 0)) {
                walkArchive(node, tNode, basePath);
            }
            if (node.isDirectory()) {
                walkDirectory(node, tNode, basePath);
            }
            tNode = visitor.visitPost(tNode);
        } catch (final Exception e) {
            // POST traverse has a failure, visit node after attempted failure, report error.
            visitor.visitFailed(node, (tNode == null) ? tParent : tNode, e);
        }
        return tNode;
    }

    private void walkDirectory(final Node node, final T parent, final Path basePath) throws Exception {
        try (DirectoryStream<Path> files = Files.newDirectoryStream(node.getFullPath());) {
            for (final Path filePath : files) {
                // Files.isDirectory follows links, so a linked folder named "__MACOSX" is skipped
                // only when symlinks are included. The name is compared as a default-file-system
                // path, so the folder is also skipped inside archives.
                if ((Files.isSymbolicLink(filePath) && !includeSymlinks) ||
                        (Files.isDirectory(filePath) && FOLDERS_TO_SKIP.contains(Paths.get(filePath.getFileName().toString())))) {
                    // We either do not handle symbolic links or we are skipping the folder
                    continue;
                }
                final Node child;
                try {
                    child = createNode(filePath, node, basePath);
                } catch (final Exception e) {
                    // A child whose node cannot be made is reported against this directory, and
                    // its siblings are still walked.
                    visitor.visitFailed(node, parent, e);
                    continue;
                }
                // The directory's own element, not the caller's parent, becomes the parent of each
                // child.
                walk(child, parent, basePath);
            }
        }
    }

    // Walk environment provides the treatment of zips as a file system
    private void walkArchive(final Node node, final T parent, final Path basePath) throws Exception {
        logger.debug("walkArchive()... - node:'{}', parent:'{}' ", node, parent);
        FileSystem fileSystem = null;
        try {
            try {
                // Opens the archive first by its URI; if that fails, it falls back to the file
                // path. Nested archives may work only through the URI form.
                fileSystem = MoreFileSystems.newFileSystem(node.getAbsArchiveUri(), ImmutableMap.of(),
                        getClass().getClassLoader());
                logger.debug("walkArchive - found fileSystem '{}' for getArchiveUri: '{}'", fileSystem,
                        node.getAbsArchiveUri());
            } catch (IllegalArgumentException | ProviderNotFoundException | IOException e) { // Still able to read file
                logger.debug(
                        "walkArchive - MoreFileSystems.newFileSystem(node.getArchiveUri():'{}') exception: '{}' - continue using node.getPath()...",
                        node.getAbsArchiveUri(), e.getMessage());
                if (Files.size(node.getFullPath()) > 0) { // Only archives with bytes
                    fileSystem = MoreFileSystems.newFileSystem(node.getFullPath(), ImmutableMap.of(),
                            getClass().getClassLoader());
                }
            }

            if (fileSystem == null) { // Still unable to read file
                logger.info("walkArchive - Unable to process getArchiveUri: {} - getPath: {}",
                        node.getAbsArchiveUri(),
                        node.getPath());
                visitor.visitFailed(node, parent, new IOException("Unable to get filesytem "));
            } else {
                logger.debug("walkArchive() - continue using fileSystem:'{}' - Node:'{}', parent:'{}'", fileSystem,
                        node, parent);
                doInnerChild(node, parent, fileSystem, basePath);
            }
        } finally {
            if (fileSystem != null) {
                // Closing the file system after all children have been visited invalidates the
                // paths inside it, so visitors must not keep them.
                fileSystem.close();
            }
        }
    }

    private void doInnerChild(final Node parentNode, final T parent, final FileSystem theFileSystem, final Path basePath)
            throws Exception {
        // Each root of the archive file system becomes a child node, and the walk descends from
        // there.
        final Iterable<Path> paths = theFileSystem.getRootDirectories(); // Is it possible to have multiples?
        for (final Path filePath : paths) {
            final Node child = createNode(filePath, parentNode, basePath);
            walk(child, parent, basePath);
        }
    }
}
