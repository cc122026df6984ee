/*
 * Scans a base directory into a ScanContainerView. Settings fixed at construction (hash flags and
 * three extension lists) configure a fresh ScanNodeVisitor per read, a NodeWalker drives that
 * visitor over the tree and into archives, and the visitor's nodes and problems become the
 * container. The string-based read overloads fill in a host name and container version, build a
 * ScanView and hand it to read(ScanView), which does the walk. Both levels turn an exception into
 * a container holding one problem, so failures come back inside the result, and each result is
 * rebuilt with the elapsed time.
 */
package com.garnorio.scan.fsscanner.impl;

import com.garnorio.core.exception.GarnoRioException;
import com.garnorio.core.util.HostUtil;
import com.garnorio.core.version.CurrentVersion;
import com.garnorio.core.version.Version;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.ScanNode;
import com.garnorio.scan.api.ScanProblem;
import com.garnorio.scan.api.ScanView;
import com.garnorio.scan.fsscanner.util.ArchivesUtil;
import com.garnorio.scan.fsscanner.util.ProblemUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides filesystem scanning functionality.
 *
 */
public class ClientScanGatherer {
    /**
     * Becomes the visitor's hash white list whenever the constructor swaps out the given list.
     */
    private static final String[] DEFAULT_HASH_WHITE_LIST = { "apklib", "bin", "dll", "exe", "o", "so" };

    private static final String[] DEFAULT_CLEAN_HASH_WHITE_LIST = { "js", "c", "h", "c++", "cc", "cpp", "cxx", "hh",
            "hpp", "hxx", "h++", "cs", "idl", "rc" };

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Taken from this class, this is the container version whenever a read overload is not given
     * one; getScanContainerVersion returns it too.
     */
    private final Version scannerVersion = CurrentVersion.version(ClientScanGatherer.class);

    private final String[] hashWhiteList;

    private final String[] cleanHashWhiteList;

    private final String[] cleanerHashWhiteList;

    private final boolean collectMd5;

    private final boolean collectSha1;

    private final boolean collectCleanSha1;

    private final boolean collectCleanerSha1;

    private final boolean collectFileDates;

    /**
     * Written by every read, so it holds the most recent scan, and overlapping reads on one
     * instance overwrite each other's value.
     */
    private ScanView scan;

    /**
     * Passed into every container this class builds; the setters change it for later reads only.
     */
    private Optional<String> project;

    private Optional<String> release;

    /**
     * Each white list is swapped for its default only as a whole: one blank entry, for example
     * {"exe", ""}, discards the entire given list, and a missing or empty array gets the default
     * too.
     */
    public ClientScanGatherer(final boolean collectMd5, final boolean collectSha1, final boolean collectCleanSha1,
            final boolean collectFileDates, final String[] hashWhiteList, final String[] cleanHashWhiteList,
            final boolean collectCleanerSha1, String[] cleanerHashWhiteList,
            final Optional<String> project, final Optional<String> release) {
        this.collectMd5 = collectMd5;
        this.collectSha1 = collectSha1;
        this.collectCleanSha1 = collectCleanSha1;
        this.collectFileDates = collectFileDates;
        this.collectCleanerSha1 = collectCleanerSha1;
        this.project = project;
        this.release = release;

        // Use the defaults when the given list has blank entries
        if (StringUtils.isAnyBlank(hashWhiteList)) {
            this.hashWhiteList = DEFAULT_HASH_WHITE_LIST;
        } else {
            this.hashWhiteList = hashWhiteList;
        }

        if (StringUtils.isAnyBlank(cleanHashWhiteList)) {
            this.cleanHashWhiteList = DEFAULT_CLEAN_HASH_WHITE_LIST;
        } else {
            this.cleanHashWhiteList = cleanHashWhiteList;
        }

        if (StringUtils.isAnyBlank(cleanerHashWhiteList)) {
            this.cleanerHashWhiteList = ArchivesUtil.DEFAULT_CLEANER_HASH_WHITE_LIST;
        } else {
            this.cleanerHashWhiteList = cleanerHashWhiteList;
        }
    }

    /**
     * Fields left unset keep Java defaults: false flags, null arrays and null project and release.
     */
    public static Builder getBuilder() {
        return new Builder();
    }

    /**
     * Builder for {@link ClientScanGatherer}.
     *
     */
    public static class Builder {

        private String[] hashWhiteList;

        private String[] cleanHashWhiteList;

        private String[] cleanerHashWhiteList;

        private boolean collectMd5;

        private boolean collectSha1;

        private boolean collectCleanSha1;

        private boolean collectCleanerSha1;

        private boolean collectFileDates;

        private Optional<String> project;

        private Optional<String> release;

        public Builder hashWhiteList(final String[] hashWhiteList) {
            this.hashWhiteList = hashWhiteList;
            return this;
        }

        public Builder cleanHashWhiteList(final String[] cleanHashWhiteList) {
            this.cleanHashWhiteList = cleanHashWhiteList;
            return this;
        }

        public Builder cleanerHashWhiteList(final String[] cleanerHashWhiteList) {
            this.cleanerHashWhiteList = cleanerHashWhiteList;
            return this;
        }

        public Builder collectMd5(final boolean collectMd5) {
            this.collectMd5 = collectMd5;
            return this;
        }

        public Builder collectSha1(final boolean collectSha1) {
            this.collectSha1 = collectSha1;
            return this;
        }

        public Builder collectCleanSha1(final boolean collectCleanSha1) {
            this.collectCleanSha1 = collectCleanSha1;
            return this;
        }

        public Builder collectCleanerSha1(final boolean collectCleanerSha1) {
            this.collectCleanerSha1 = collectCleanerSha1;
            return this;
        }

        public Builder collectFileDates(final boolean collectFileDates) {
            this.collectFileDates = collectFileDates;
            return this;
        }

        public Builder project(final Optional<String> project) {
            this.project = project;
            return this;
        }

        public Builder release(final Optional<String> release) {
            this.release = release;
            return this;
        }

        /**
         * Passes values through unchanged; the white list defaulting happens in the constructor.
         */
        public ClientScanGatherer build() {
            return new ClientScanGatherer(collectMd5, collectSha1, collectCleanSha1, collectFileDates, hashWhiteList,
                    cleanHashWhiteList, collectCleanerSha1, cleanerHashWhiteList, project, release);
        }
    }

    /**
     * Parses the given directory, gathers nodes. parses the file. Builds and returns the meta data container.
     *
     */
    public ScanContainerView read(final String baseDir, final String ownerEntityKeyToken)
            throws GarnoRioException {
        // Fills in the local host name from HostUtil and this scanner's own version.
        return read(baseDir, HostUtil.getHostName(), ownerEntityKeyToken, scannerVersion);
    }

    /**
     * Parses the given directory, gathers nodes. parses the file. Builds and returns the meta data container.
     *
     */
    @VisibleForTesting
    public ScanContainerView read(final String baseDir, final String ownerEntityKeyToken,
            final Version scanContainerVersion)
            throws GarnoRioException {
        return read(baseDir, HostUtil.getHostName(), ownerEntityKeyToken, scanContainerVersion);
    }

    public ScanContainerView read(final String baseDir, final String hostName, final String ownerEntityKeyToken)
            throws GarnoRioException {
        // Uses the caller's host name with this scanner's own version.
        return read(baseDir, hostName, ownerEntityKeyToken, scannerVersion);
    }

    /**
     * Parses the given directory, gathers nodes. parses the file. Builds and returns the meta data container.
     *
     */
    @VisibleForTesting
    public ScanContainerView read(final String baseDir, final String hostName,
            final String ownerEntityKeyToken, final Version scanContainerVersion)
            throws GarnoRioException {
        ScanContainerView theAnswer = null;
        // Timing starts before the ScanView is built, so this duration also covers its
        // construction and the whole inner read.
        final long startTime = System.currentTimeMillis();

        logger.debug(
                "Begin load of '{}' using include symlinks value {}:, scanContainerVersion: {}, expected signatureVersion: {}",
                baseDir, System.getProperty("blackduck.scan.includeSymlinks"), scanContainerVersion,
                getSignatureVersion());

        String path = "";
        // Cleared first, so a failure below is never reported with an earlier call's scan.
        this.scan = null;
        try {
            // new URI throws URISyntaxException for a string that is not a valid URI, for example
            // one with an unescaped space, which lands in the catch with this.scan still null.
            this.scan = new ScanView(scanContainerVersion, getSignatureVersion(), hostName, ownerEntityKeyToken,
                    new URI(baseDir), null, "");
            theAnswer = read(this.scan);
        } catch (final Exception e) {
            // If the ScanView constructor threw, this.scan is null, and that is what gets logged
            // and wrapped.
            logger.error("Unable to scan, scan: {} - Exception: {}", this.scan, e);
            // The failure becomes the container-level problem, with empty problem and node lists.
            ScanProblem scanProblem = new ScanProblem(ProblemUtil.createProblem(e));
            final List<ScanProblem> scanNodeProblems = Lists.newArrayList();
            final List<ScanNode> scanNodes = Lists.newArrayList();
            theAnswer = new ScanContainerView(this.scan, scanProblem, scanNodeProblems, scanNodes,
                    this.project, this.release);
        } finally {
            final long duration = System.currentTimeMillis() - startTime;
            // Set on both paths unless building the container in the catch throws. The inner read
            // has already applied its own duration; this rebuilds it again with the longer outer
            // time.
            if (theAnswer != null) {
                theAnswer = new ScanContainerView(theAnswer, duration, this.project, this.release);
            }
            // Integer division truncates: 1999 ms logs as 1 second.
            logger.info("Total time: {} seconds to scan path: {}", duration / 1000, path);
        }

        return theAnswer;
    }

    /**
     * Parses the given directory, gathers nodes. parses the file. Builds and returns the meta data container.
     *
     */
    public ScanContainerView read(final ScanView scan) {
        // Overwrites the shared field, also when called directly rather than through the string
        // overloads.
        this.scan = scan;
        ScanContainerView theAnswer = null;
        ScanNodeVisitor visitor = null;
        final long startTime = System.currentTimeMillis();

        String path = "";
        try {
            // A new visitor per call means nodes and problems never carry over from an earlier
            // read.
            visitor = ScanNodeVisitor.getBuilder().hashWhiteListArray(this.hashWhiteList)
                    .cleanHashWhiteListArray(this.cleanHashWhiteList)
                    .cleanerHashWhiteListArray(this.cleanerHashWhiteList)
                    .generateMd5(this.collectMd5).generateSha1(this.collectSha1).generateCleanSha1(this.collectCleanSha1)
                    .generateCleanerSha1(this.collectCleanerSha1).collectFileDates(this.collectFileDates).build();

            // Build the nodes by walking the base directory
            final INodeVisitor<ScanNode> nodeVisitor = visitor;
            // NodeWalker reads the includeSymlinks system property in its constructor, so a change
            // to the property takes effect on the next read.
            final NodeWalker<ScanNode> nodeWalker = new NodeWalker<ScanNode>(nodeVisitor);

            path = scan.getBaseDir();
            // Only on Windows: a leading slash or backslash is dropped, so "/C:/work/app" becomes
            // "C:/work/app". Elsewhere a leading "/" is the root and stays.
            if ("\\".equals(File.separator) && (path.indexOf(File.separator) == 0 || path.indexOf('/') == 0)) {
                path = path.substring(1);
            }

            // Parse and hash all the nodes and create the ScannerContainer
            Path walkPath = Paths.get(path);
            logger.debug("Start walker, walkPath: {}", walkPath);
            // The same path is both root and base, so the root node's relative path is empty and
            // every child path is relative to the base directory.
            nodeWalker.walk(walkPath, Paths.get(path));

            // NodeWalker passes per-node failures to visitFailed and keeps going, so a completed
            // walk can yield both nodes and problems.
            theAnswer = new ScanContainerView(scan, visitor.getContainerProblem(), visitor.getScanNodeProblems(),
                    visitor.getScanNodes(), this.project, this.release);
        } catch (final Exception e) {
            logger.error("Unable to scan, scan: {} - Exception: {}", scan, e);
            final ScanProblem scanProblem = new ScanProblem(ProblemUtil.createProblem(e));
            // If the visitor was already built, the nodes and node problems gathered before the
            // failure are kept; a null visitor means the builder itself failed.
            final List<ScanProblem> scanNodeProblems = (visitor == null) ? Lists.newArrayList() : visitor
                    .getScanNodeProblems();
            final List<ScanNode> scanNodes = (visitor == null) ? Lists.newArrayList() : visitor.getScanNodes();
            theAnswer = new ScanContainerView(scan, scanProblem, scanNodeProblems, scanNodes, this.project, this.release);
        } finally {
            // This duration covers building the visitor and the walk, not the ScanView
            // construction.
            final long duration = System.currentTimeMillis() - startTime;
            if (theAnswer != null) {
                theAnswer = new ScanContainerView(theAnswer, duration, this.project, this.release);
            }
            logger.info("Total time: {} seconds to scan path: {}", duration / 1000, path);
        }

        return theAnswer;
    }

    public String[] getHashWhiteList() {
        return this.hashWhiteList;
    }

    public String[] getCleanHashWhiteList() {
        return this.cleanHashWhiteList;
    }

    /**
     * Fixed at 5.0.0 whatever container version is used, with a new instance on each call.
     */
    public Version getSignatureVersion() {
        return new Version(5, 0, 0);
    }

    public Version getScanContainerVersion() {
        return this.scannerVersion;
    }

    public ClientScanGatherer getScan() {
        return null;
    }

    public Optional<String> getProject() {
        return project;
    }

    public void setProject(final Optional<String> project) {
        this.project = project;
    }

    public Optional<String> getRelease() {
        return release;
    }

    public void setRelease(final Optional<String> release) {
        this.release = release;
    }
}
