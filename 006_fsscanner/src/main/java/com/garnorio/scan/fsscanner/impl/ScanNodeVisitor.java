package com.garnorio.scan.fsscanner.impl;

import com.garnorio.scan.api.ClientSignatureType;
import com.garnorio.scan.api.Problem;
import com.garnorio.scan.api.ScanNode;
import com.garnorio.scan.api.ScanProblem;
import com.garnorio.scan.fsscanner.util.FileDateUtil;
import com.garnorio.scan.fsscanner.util.HashUtil;
import com.garnorio.scan.fsscanner.util.ProblemUtil;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.concurrent.NotThreadSafe;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Not safe for concurrent use: the id counter, nodes, problems and parentProblem are mutated on
 * every visit without synchronization.
 */
@NotThreadSafe
public class ScanNodeVisitor implements INodeVisitor<ScanNode> {
    public final static int DEFAULT_MIN_FILE_SIZE_FOR_HASHING = 33;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private long id = 0;

    private final List<ScanNode> nodes = Lists.newArrayList();
    private final List<ScanProblem> problems = Lists.newArrayList();

    private ScanProblem parentProblem;

    private final Collection<String> hashWhiteList;
    private final Collection<String> cleanHashWhiteList;

    private final boolean hashAll;
    private final boolean cleanHashAll;

    private final boolean hashAllDefault = false;

    private final boolean generateMd5;
    private final boolean generateSha1;
    private final boolean generateCleanSha1;

    private final boolean collectFileDates;

    private final int minFileSizeForHashCollection;

    private final boolean generateCleanerSha1;
    private final Collection<String> cleanerHashWhiteList;
    private final boolean cleanerHashAll;

    /**
     * Default settings turn on SHA1 and clean SHA1, but every list is empty and no "*" is set. No
     * file is hashed, so both keys are always present with null values.
     */
    public ScanNodeVisitor() {
        hashWhiteList = ImmutableSet.of();
        cleanHashWhiteList = ImmutableSet.of();

        hashAll = hashAllDefault;
        cleanHashAll = hashAllDefault;

        generateMd5 = false;
        generateSha1 = true;
        generateCleanSha1 = true;

        collectFileDates = false;

        minFileSizeForHashCollection = DEFAULT_MIN_FILE_SIZE_FOR_HASHING;

        generateCleanerSha1 = false;
        cleanerHashWhiteList = ImmutableSet.of();
        cleanerHashAll = hashAllDefault;
    }

    /**
     * Build a visitor that collects {@link ScanNode}s after visiting a {@link Node}.
     *
     * @param hashWhiteListArray
     *                An array of file extensions that should be collected for SHA1.
     *                A value of null indicates the default value of not hashing any files.
     * @param cleanHashWhiteListArray
     *                An array of file extensions that should be collected for clean SHA1.
     *                A value of null indicates the default value of not hashing any files.
     * @param generateMd5
     *                A value of true indicates to generate MD5 of a Node file content.
     * @param generateSha1
     *                A value of true indicates to generate SHA1 of a Node file content.
     * @param generateCleanSha1
     *                A value of true indicates to generate SHA1 of a Node's whitespace-less file content.
     * @deprecated use the {@link Builder} instead
     */
    @Deprecated
    public ScanNodeVisitor(String[] hashWhiteListArray, String[] cleanHashWhiteListArray, boolean generateMd5,
            boolean generateSha1, boolean generateCleanSha1) {
        // This delegates with file dates off, the default size bound and the cleaner SHA1 off.
        this(hashWhiteListArray, cleanHashWhiteListArray, generateMd5, generateSha1, generateCleanSha1, false,
                DEFAULT_MIN_FILE_SIZE_FOR_HASHING, false, null);
    }

    /**
     * Build a visitor that collects {@link ScanNode}s after visiting a {@link Node}.
     *
     * @param hashWhiteListArray
     *                An array of file extensions that should be collected for SHA1.
     *                A value of null indicates the default value of not hashing any files.
     * @param cleanHashWhiteListArray
     *                An array of file extensions that should be collected for clean SHA1.
     *                A value of null indicates the default value of not hashing any files.
     * @param generateMd5
     *                A value of true indicates to generate MD5 of a Node file content.
     * @param generateSha1
     *                A value of true indicates to generate SHA1 of a Node file content.
     * @param generateCleanSha1
     *                A value of true indicates to generate SHA1 of a Node's whitespace-less file content.
     * @param collectFileDates
     *                A value of true indicates to collect File creation, last modified dates.
     * @deprecated use the {@link Builder} instead
     */
    @Deprecated
    public ScanNodeVisitor(String[] hashWhiteListArray, String[] cleanHashWhiteListArray, boolean generateMd5,
            boolean generateSha1, boolean generateCleanSha1, boolean collectFileDates) {
        // This delegates with the default size bound and the cleaner SHA1 off.
        this(hashWhiteListArray, cleanHashWhiteListArray, generateMd5, generateSha1, generateCleanSha1,
                collectFileDates, DEFAULT_MIN_FILE_SIZE_FOR_HASHING, false, null);
    }

    /**
     * Build a visitor that collects {@link ScanNode}s after visiting a {@link Node}.
     *
     * @param hashWhiteListArray
     *                An array of file extensions that should be collected for SHA1.
     *                A value of null indicates the default value of not hashing any files.
     * @param cleanHashWhiteListArray
     *                An array of file extensions that should be collected for clean SHA1.
     *                A value of null indicates the default value of not hashing any files.
     * @param generateMd5
     *                A value of true indicates to generate MD5 of a Node file content.
     * @param generateSha1
     *                A value of true indicates to generate SHA1 of a Node file content.
     * @param generateCleanSha1
     *                A value of true indicates to generate SHA1 of a Node's whitespace-less file content.
     * @param collectFileDates
     *                A value of true indicates to collect File creation, last modified dates.
     * @param minFileSizeForHashCollection
     *                 Files with a size smaller than this value will not be hashed.
     *                 A default value is available at {@value #DEFAULT_MIN_FILE_SIZE_FOR_HASHING}.
     * @deprecated use the {@link Builder} instead
     */
    @Deprecated
    public ScanNodeVisitor(String[] hashWhiteListArray, String[] cleanHashWhiteListArray, boolean generateMd5,
            boolean generateSha1, boolean generateCleanSha1, boolean collectFileDates,
            int minFileSizeForHashCollection) {
        // This delegates with the cleaner SHA1 off and no cleaner list.
        this(hashWhiteListArray, cleanHashWhiteListArray, generateMd5, generateSha1, generateCleanSha1,
                collectFileDates, minFileSizeForHashCollection, false, null);
    }

    /**
     * Defaults differ from the no-argument constructor: here every signature type, including SHA1,
     * starts off, and all lists start null (no hashing).
     */
    public static class Builder {
        private String[] hashWhiteListArray;
        private String[] cleanHashWhiteListArray;
        private boolean generateMd5;
        private boolean generateSha1;
        private boolean generateCleanSha1;
        private boolean collectFileDates = false;
        private int minFileSizeForHashCollection = DEFAULT_MIN_FILE_SIZE_FOR_HASHING;
        private boolean generateCleanerSha1 = false;
        private String[] cleanerHashWhiteListArray = null;

        public Builder hashWhiteListArray(String[] hashWhiteListArray) {
            this.hashWhiteListArray = hashWhiteListArray;
            return this;
        }

        public Builder cleanHashWhiteListArray(String[] cleanHashWhiteListArray) {
            this.cleanHashWhiteListArray = cleanHashWhiteListArray;
            return this;
        }

        public Builder generateMd5(boolean generateMd5) {
            this.generateMd5 = generateMd5;
            return this;
        }

        public Builder generateSha1(boolean generateSha1) {
            this.generateSha1 = generateSha1;
            return this;
        }

        public Builder generateCleanSha1(boolean generateCleanSha1) {
            this.generateCleanSha1 = generateCleanSha1;
            return this;
        }

        public Builder collectFileDates(boolean collectFileDates) {
            this.collectFileDates = collectFileDates;
            return this;
        }

        public Builder minFileSizeForHashCollection(int minFileSizeForHashCollection) {
            this.minFileSizeForHashCollection = minFileSizeForHashCollection;
            return this;
        }

        public Builder generateCleanerSha1(boolean generateCleanerSha1) {
            this.generateCleanerSha1 = generateCleanerSha1;
            return this;
        }

        public Builder cleanerHashWhiteListArray(String[] cleanerHashWhiteListArray) {
            this.cleanerHashWhiteListArray = cleanerHashWhiteListArray;
            return this;
        }

        public ScanNodeVisitor build() {
            // Null whitelists from the builder are handled by the main constructor as "hash
            // nothing".
            return new ScanNodeVisitor(hashWhiteListArray, cleanHashWhiteListArray, generateMd5, generateSha1,
                    generateCleanSha1, collectFileDates, minFileSizeForHashCollection, generateCleanerSha1,
                    cleanerHashWhiteListArray);
        }
    }

    /**
     * Get a new Builder for configuring a ScanNodeVisitor
     */
    public static Builder getBuilder() {
        return new Builder();
    }

    /**
     * Each whitelist array is copied into a new set, so later changes to a caller's array do not
     * affect this visitor.
     */
    public ScanNodeVisitor(String[] hashWhiteListArray, String[] cleanHashWhiteListArray, boolean generateMd5,
            boolean generateSha1, boolean generateCleanSha1, boolean collectFileDates,
            int minFileSizeForHashCollection, boolean generateCleanerSha1, String[] cleanerHashWhiteListArray) {
        this.generateMd5 = generateMd5;
        this.generateSha1 = generateSha1;
        this.generateCleanSha1 = generateCleanSha1;

        this.collectFileDates = collectFileDates;

        this.generateCleanerSha1 = generateCleanerSha1;

        // A null array means no file is hashed. Otherwise a "*" entry means every file at or above
        // the size bound is hashed. Duplicate entries collapse in the set.
        if (hashWhiteListArray == null) {
            hashWhiteList = Collections.emptySet();
            hashAll = false;
        } else {
            hashWhiteList = Sets.newHashSet(hashWhiteListArray);
            hashAll = hashWhiteList.contains("*");
        }

        if (cleanHashWhiteListArray == null) {
            cleanHashWhiteList = Collections.emptySet();
            cleanHashAll = false;
        } else {
            cleanHashWhiteList = Sets.newHashSet(cleanHashWhiteListArray);
            cleanHashAll = cleanHashWhiteList.contains("*");
        }

        if (cleanerHashWhiteListArray == null) {
            cleanerHashWhiteList = Collections.emptySet();
            cleanerHashAll = false;
        } else {
            cleanerHashWhiteList = Sets.newHashSet(cleanerHashWhiteListArray);
            cleanerHashAll = cleanerHashWhiteList.contains("*");
        }

        this.minFileSizeForHashCollection = minFileSizeForHashCollection;
    }

    public int getMinFileSizeForHashCollection() {
        return minFileSizeForHashCollection;
    }

    /**
     * This is the live internal list, not a copy. Nodes appear in the order they were visited.
     */
    public List<ScanNode> getScanNodes() {
        return nodes;
    }

    public ScanProblem getContainerProblem() {
        return parentProblem;
    }

    /**
     * This is the live list, and visitFailed adds to it through this getter.
     */
    public List<ScanProblem> getScanNodeProblems() {
        return problems;
    }

    /**
     * Ids start at 0 and increase by one per created node, in visit order, for the life of this
     * visitor.
     */
    private long getNextId() {
        return id++;
    }

    /**
     * Directories and leaves are built by the same code. The base path argument is not used,
     * because the node supplies its own.
     */
    @Override
    public ScanNode visitPre(Node node, ScanNode parent, Path basePath) throws IOException {
        return visit(node, parent);
    }

    @Override
    public ScanNode visitLeaf(Node node, ScanNode parent, Path basePath) throws IOException {
        return visit(node, parent);
    }

    /**
     * There is nothing to finish after a subtree, so the parent is returned unchanged.
     */
    @Override
    public ScanNode visitPost(ScanNode parent) {
        return parent;
    }

    private ScanNode visit(Node node, ScanNode parent) {
        ScanNode child = null;
        Path path = null;
        try {
            path = node.getPath();
            logger.debug("visit: path:'{}'", path);

            // calculate name, path, size, model attributes
            String name = "".equals(path.toString()) ? node.getBasePath().getFileName().toString()
                    : "/".equals(path.toString()) ? "/" : cleanName(path.getFileName().toString());
            // The stored path follows different rules from the name. An empty path (the scan root)
            // is stored as "/". A literal "/" is stored as the name of its file store. Any other
            // path is stored as is.
            String pathS = "".equals(path.toString()) ? "/"
                    : "/".equals(path.toString()) ? Files.getFileStore(path).name() : path.toString();
            Long parentId = parent == null ? null : parent.getId();
            // Directories always get size 0. This keeps them below any positive threshold, and
            // collectHash rejects them on its own as well.
            long size = node.isDirectory() ? 0 : Files.size(node.getFullPath());

            DateTime createdOn = null;
            DateTime lastModifiedOn = null;
            if (collectFileDates) {
                lastModifiedOn = FileDateUtil.getModifiedOn(node.getFullPath());
                createdOn = FileDateUtil.getCreatedOn(node.getFullPath());
            }

            // A signature type that is switched off gets no key at all. A type that is switched on
            // but skips this file, because of size, extension or being a directory, gets its key
            // with a null value.
            Map<ClientSignatureType, String> clientSignatures = Maps.newHashMap();

            if (generateMd5) {
                clientSignatures.put(ClientSignatureType.FILE_MD5, collectMd5(node, name, size));
            }

            if (generateSha1) {
                clientSignatures.put(ClientSignatureType.FILE_SHA1, collectSha1(node, name, size));
            }

            if (generateCleanSha1) {
                clientSignatures.put(ClientSignatureType.FILE_CLEAN_SHA1,
                        collectSha1WhitespaceRemovedContent(node, name, size));
            }

            if (generateCleanerSha1) {
                clientSignatures.put(ClientSignatureType.FILE_CLEANER_SHA1, collectSha1CleanAscii(node, name, size));
            }

            // create ScanNode
            child = new ScanNode(getNextId(), parentId, node.getType(), name, pathS, size, getArchiveUri(node),
                    lastModifiedOn, createdOn, clientSignatures);
            nodes.add(child);
        } catch (Exception e) {
            logger.debug("visit: Exception: ", e);
            visitFailed(node, parent, e);
        } finally {
            logger.debug("visit: path:'{}' - child:'{}'", path, child);
        }
        return child;
    }

    private String collectMd5(Node node, String fullFileName, long size) throws IOException {
        // MD5 and SHA1 use the same list and flag, so both are collected for exactly the same
        // files.
        if (collectHash(node, fullFileName, size, hashWhiteList, hashAll)) {
            return HashUtil.md5(node.getFullPath());
        } else {
            return null;
        }
    }

    private String collectSha1(Node node, String fullFileName, long size) throws IOException {
        if (collectHash(node, fullFileName, size, hashWhiteList, hashAll)) {
            return HashUtil.sha1(node.getFullPath());
        } else {
            return null;
        }
    }

    private String collectSha1WhitespaceRemovedContent(Node node, String fullFileName, long size) throws IOException {
        if (collectHash(node, fullFileName, size, cleanHashWhiteList, cleanHashAll)) {
            // Clean SHA1 uses its own list and reads the content as UTF-8.
            return HashUtil.sha1WhiteSpaceRemoved(node.getFullPath(), Charset.forName("UTF-8"));
        } else {
            return null;
        }
    }

    private String collectSha1CleanAscii(Node node, String fullFileName, long size) throws IOException {
        if (collectHash(node, fullFileName, size, cleanerHashWhiteList, cleanerHashAll)) {
            return HashUtil.sha1CleanAscii(node.getFullPath());
        } else {
            return null;
        }
    }

    private boolean collectHash(Node node, String fullFileName, long size, Collection<String> whiteList, boolean all)
            throws IOException {
        if (!node.isDirectory()) {
            // The size bound is inclusive. With the default of 33, a 33-byte file is hashed and a
            // 32-byte file is not. A threshold of 0 or less lets every file through, including
            // empty ones.
            if (size >= minFileSizeForHashCollection) {
                // A "*" entry in the list sets this flag and bypasses the extension check, but
                // files below the size bound are still skipped.
                if (all) {
                    return true;
                } else {
                    // The extension is the text after the last dot, without the dot, so "a.tar.gz"
                    // gives "gz". A name with no dot gives "", which matches only if "" is in the
                    // list. The lookup is case-sensitive, so "JAR" does not match "jar".
                    String fileExtension = com.google.common.io.Files.getFileExtension(fullFileName);
                    if (whiteList.contains(fileExtension)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Only one trailing "/" is removed, so "x//" becomes "x/".
     */
    private String cleanName(String fileName) {
        return fileName.endsWith("/") ? fileName.substring(0, fileName.length() - 1) : fileName;
    }

    /**
     * A null node or a node without an archive URI yields null.
     */
    private String getArchiveUri(Node node) {
        if (node == null) {
            return null;
        }

        return node.getRelArchiveUri() == null ? null : node.getRelArchiveUri().toString();
    }

    @Override
    public void visitFailed(Node child, ScanNode parent, Exception failure) {
        Problem problem = ProblemUtil.createProblem(failure);

        if (parent == null) {
            logger.info("visit failure with null parent node specified: child {}, problem {}", child, problem);
            // Only one container problem is kept. Each failure with a null parent replaces the
            // previous one, and it is not added to problems.
            parentProblem = createScanProblem(child, null, problem, null);
        } else {
            // There is a parent node that is involved here (a node exists using the child's path, but the child was
            // not visited successfully). This child is a child of the parent)
            logger.info("visit failure, child Node {}, parent ScanNode {}, problem {}", child, parent, problem);
            // The problem is attached to the parent's id, because the failed child has no ScanNode
            // of its own.
            Long nodeId = parent.getId();
            ScanProblem nodeProblem = createScanProblem(child, parent, problem, nodeId);

            if (nodeProblem != null) {
                getScanNodeProblems().add(nodeProblem);
            }
        }
    }

    private ScanProblem createScanProblem(Node child, ScanNode parent, Problem problem, Long nodeId) {
        ScanProblem nodeProblem;
        // childProblem is false when the child's path string equals the parent's stored path,
        // meaning the failure belongs to the parent itself. A null child path counts as a child
        // problem. A missing parent or child always gives false.
        if (parent != null && child != null) {
            boolean childProblem = true;
            if (child.getPath() != null) {
                String path = child.getPath().toString();
                childProblem = !StringUtils.equals(path, parent.getPath());
            }
            nodeProblem = new ScanProblem(nodeId, problem, childProblem);

        } else {
            nodeProblem = new ScanProblem(nodeId, problem, false);
        }
        return nodeProblem;
    }

}
