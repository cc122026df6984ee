/*
 * Runs a command-line file scan and reports each scan's outcome as an exit status. The parsed
 * command line is copied into one settings object, which later steps read. execute then handles
 * one dry-run file or each root URI: scanFile builds a scan view, the gatherer fills a container
 * from the files, and the container is posted to the server, written to a data file, or checked in
 * self-test mode against expected hashes from a classpath resource. Each scan yields a
 * ScanExecResult, and failures are mapped to exit statuses by handleException. The fields theScan,
 * scannerApi and reachedGoal are shared with a JVM shutdown hook, so an interrupted run can mark
 * its server-side scan as failed.
 */
package com.garnorio.scan.cli.impl;

import com.garnorio.core.rest.exception.RestException;
import com.garnorio.core.tool.Tool;
import com.garnorio.core.tool.util.ExitStatus;
import com.garnorio.core.tool.util.OptionalConfig;
import com.garnorio.core.util.HostUtil;
import com.garnorio.scan.api.NodeType;
import com.garnorio.scan.api.Problem;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.ScanNode;
import com.garnorio.scan.api.ScanStatus;
import com.garnorio.scan.api.ScanView;
import com.garnorio.scan.api.Status;
import com.garnorio.scan.api.client.IScannerClient;
import com.garnorio.scan.api.util.ScanApiUtil;
import com.garnorio.scan.cli.tool.IncompleteTestPropertiesException;
import com.garnorio.scan.cli.tool.TestFailedException;
import com.garnorio.scan.fsscanner.impl.ClientScanGatherer;
import com.garnorio.scan.fsscanner.util.HashUtil;
import com.google.common.base.CharMatcher;
import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.hash.Hashing;
import com.google.common.io.Resources;

import java.io.Console;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import javax.naming.AuthenticationException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;
import org.springframework.web.client.ResourceAccessException;

public final class ScanClient extends Tool {
    /**
     * Keys read from a self-test properties resource; ensurePropertiesAreComplete requires every
     * one of them, and the five signature names also label the lines testSig prints.
     */
    public static final String PROP_DOWNLOAD = "download";

    public static final String PROP_FILE = "file";

    public static final String PROP_MD5SUM = "md5sum";

    public static final String SIG_TYPE_STRUCTURE_ONLY = "structureOnly";

    public static final String SIG_TYPE_SHALLOW_NO_SIZE = "shallowNoSize";

    public static final String SIG_TYPE_SHALLOW_WITH_SIZE = "shallowWithSize";

    public static final String SIG_TYPE_DEEP_NO_SIZE = "deepNoSize";

    public static final String SIG_TYPE_DEEP_WITH_SIZE = "deepWithSize";

    /**
     * Archive names resolved under java.io.tmpdir in self-test mode; each one needs a matching
     * selfTest/<name>.properties resource on the classpath.
     */
    private static final String[] SELF_TEST_FILES = { "jetty-distribution-7.4.3.v20110701.zip" };

    /**
     * Supplies option argument names, descriptions and the missing-path validation message.
     */
    private static final ResourceBundle bundle = messagesFor(ScanClient.class);

    private static final Logger logger = LoggerFactory.getLogger(ScanClient.class);

    private final ClientScanGatherer clientScanGatherer;

    private final RestApiFactory scannerApiFactory;

    private final ScanReporter scanReporter;

    private final ScanClientSettings scanClientSettings;

    /**
     * Assigned in execute only when the run talks to a server; it stays null for a write-only dry
     * run, where every use of it is guarded by the same setting.
     */
    private IScannerClient scannerApi;

    /**
     * Set after each scan in the URI loop of execute returns; once true, handleEarlyShutDown no
     * longer reports the scan as stopped.
     */
    private boolean reachedGoal = false;

    /**
     * The scan in progress: reset to null at the start of each executeSingleScan, built in
     * scanFile, then replaced by the server's copy when the scan is created there.
     */
    private ScanView theScan;

    /**
     * Chooses which hashes the gatherer collects from system properties, defaulting to MD5 off and
     * both SHA-1 variants on; Boolean.valueOf gives true only for "true" in any case, so any other
     * text means off.
     */
    public ScanClient() {
        final boolean md5 = Boolean.valueOf(System.getProperty("blackduck.scan.cli.collect.md5", "false"));
        final boolean sha1 = Boolean.valueOf(System.getProperty("blackduck.scan.cli.collect.sha1", "true"));
        final boolean cleanSha1 = Boolean.valueOf(System.getProperty("blackduck.scan.cli.collect.cleanSha1", "true"));
        final String[] hashWhiteList = ScanApiUtil.getPropertyAsArray("blackduck.scan.cli.hashwhitelist");
        final String[] cleanHashWhiteList = ScanApiUtil.getPropertyAsArray("blackduck.scan.cli.cleanhashwhitelist");
        clientScanGatherer = ClientScanGatherer.getBuilder().collectMd5(md5).collectSha1(sha1)
                .collectCleanSha1(cleanSha1).hashWhiteList(hashWhiteList).cleanHashWhiteList(cleanHashWhiteList)
                .build();
        scannerApiFactory = new RestApiFactory();
        scanClientSettings = new ScanClientSettings();
        scanReporter = new ScanReporter();
    }

    /**
     * Lets tests inject the gatherer, REST factory and reporter; the settings object is always
     * created fresh here, never injected.
     */
    public ScanClient(final ClientScanGatherer clientScanGatherer, final RestApiFactory scannerApiFactory,
            final ScanReporter scanReporter) {
        super();
        this.clientScanGatherer = clientScanGatherer;
        this.scannerApiFactory = scannerApiFactory;
        this.scanClientSettings = new ScanClientSettings();
        this.scanReporter = scanReporter;
    }

    /**
     * Command line entry point. Tests should use runWithStatus instead, since this method calls System.exit().
     */
    @SuppressWarnings({ "PMD.ExcessiveMethodLength", "PMD.AvoidCatchingThrowable" })
    public static void main(final String[] args) {
        logger.debug("Starting main program of downloaded CLI client");
        // Only logged, to help diagnose runtime problems; the value does not affect the run.
        final String javaVersion = System.getProperty("java.version");
        logger.debug("Determined runtime java version as: " + javaVersion);

        // The shutdown hook captures this instance, so it can read the scan state that execute
        // leaves behind.
        try (ScanClient scan = new ScanClient()) {
            /*
             * When the cli client is stopped (ctrl+c or user force quit in Windows), the runtime closes. This is also called by a
             * system shutdown. Here we add a Runtime Shutdown hook to use in this case so the scan status in the server can be updated
             * to Error if the scan has been created but not completed.
             */
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    if (scan != null) {
                        scan.handleEarlyShutDown();
                    }
                }
            });

            // System.exit starts JVM shutdown, which runs the hook registered above before the
            // process ends.
            System.exit(scan.runWithStatus(args));
        } catch (final Exception e) {
            // Failures while constructing or running the client are printed to stderr, and main
            // then returns normally.
            System.err.println("ScanClient.main: " + e);
        }
    }

    /**
     * Marks the scan as ERROR on the server only when a server is in use, the loop has not reached
     * its goal, and a scan view exists; file counts are sent as null because none are known at
     * this point.
     */
    protected void handleEarlyShutDown() {
        if (!scanClientSettings.isWriteDryRunFileOnly() && !reachedGoal && theScan != null) {
            scannerApi.updateScanStatus(new ScanStatus(theScan.getId(), Status.ERROR, "Stopped By User", null, null, null));
        }
    }

    /**
     * Runs the tool without exiting the JVM; use this method when calling from a test.
     *
     * @param args
     * @return what status to return from command line
     */
    public int runWithStatus(final String[] args) {
        // run drives the tool through this instance and returns an object whose status becomes the
        // process exit code.
        return run(this, args).status();
    }

    @Override
    protected Options options() {
        logger.debug("Process options...");
        // Starts from the base Tool's options and adds this client's options. Commons CLI's
        // OptionBuilder keeps static state that create() resets, so each withLongOpt ... create()
        // group must stay together and in this order.
        final Options options = super.options();
        OptionBuilder.withLongOpt("dryRunWriteDir");
        OptionBuilder.withArgName(bundle.getString("dryRunWriteDir.argName"));
        OptionBuilder.withDescription(bundle.getString("dryRunWriteDir.description"));
        OptionBuilder.hasArg();
        options.addOption(OptionBuilder.create());
        OptionBuilder.withLongOpt("logDir");
        OptionBuilder.withArgName(bundle.getString("logDir.argName"));
        OptionBuilder.withDescription(bundle.getString("logDir.description"));
        OptionBuilder.hasArg();
        options.addOption(OptionBuilder.create());
        OptionBuilder.withLongOpt("project");
        OptionBuilder.withArgName(bundle.getString("project.argName"));
        OptionBuilder.withDescription(bundle.getString("project.description"));
        OptionBuilder.hasArg();
        options.addOption(OptionBuilder.create());
        OptionBuilder.withLongOpt("release");
        OptionBuilder.withArgName(bundle.getString("release.argName"));
        OptionBuilder.withDescription(bundle.getString("release.description"));
        OptionBuilder.hasArg();
        options.addOption(OptionBuilder.create());
        OptionBuilder.withLongOpt("dryRunReadFile");
        OptionBuilder.withArgName(bundle.getString("dryRunReadFile.argName"));
        OptionBuilder.withDescription(bundle.getString("dryRunReadFile.description"));
        OptionBuilder.hasArg();
        options.addOption(OptionBuilder.create());
        // No hasArg here, so selfTest is a plain flag, unlike every other option this method adds.
        OptionBuilder.withLongOpt("selfTest");
        OptionBuilder.withArgName(bundle.getString("selfTest.argName"));
        OptionBuilder.withDescription(bundle.getString("selfTest.description"));
        options.addOption(OptionBuilder.create());
        OptionBuilder.withLongOpt("scheme");
        OptionBuilder.withArgName(bundle.getString("scheme.argName"));
        OptionBuilder.withDescription(bundle.getString("scheme.description"));
        OptionBuilder.hasArg();
        options.addOption(OptionBuilder.create());
        OptionBuilder.withLongOpt("host");
        OptionBuilder.withArgName(bundle.getString("host.argName"));
        OptionBuilder.withDescription(bundle.getString("host.description"));
        OptionBuilder.hasArg();
        options.addOption(OptionBuilder.create());
        OptionBuilder.withLongOpt("port");
        OptionBuilder.withArgName(bundle.getString("port.argName"));
        OptionBuilder.withDescription(bundle.getString("port.description"));
        OptionBuilder.hasArg();
        options.addOption(OptionBuilder.create());
        OptionBuilder.withLongOpt("serverContext");
        OptionBuilder.withArgName(bundle.getString("serverContext.argName"));
        OptionBuilder.withDescription(bundle.getString("serverContext.description"));
        OptionBuilder.hasArg();
        options.addOption(OptionBuilder.create());
        OptionBuilder.withLongOpt("username");
        OptionBuilder.withArgName(bundle.getString("username.argName"));
        OptionBuilder.withDescription(bundle.getString("username.description"));
        OptionBuilder.hasArg();
        options.addOption(OptionBuilder.create());
        OptionBuilder.withLongOpt("password");
        OptionBuilder.withArgName(bundle.getString("password.argName"));
        OptionBuilder.withDescription(bundle.getString("password.description"));
        OptionBuilder.hasArg();
        options.addOption(OptionBuilder.create());
        logger.debug("Set #{} options.", options.getOptions().size());
        return options;
    }

    @Override
    protected void initialize(final CommandLine commandLine) throws Exception {
        super.initialize(commandLine);

        // The settings keep the raw command line in addition to the values copied below.
        scanClientSettings.setCommandLine(commandLine);

        final ImmutableSet.Builder<URI> builder = ImmutableSet.builder();
        // Each positional argument is a scan root; null or empty ones are skipped, and the
        // immutable set drops roots that resolve to the same URI.
        for (final String root : commandLine.getArgs()) {
            if ((null != root) && !"".equals(root)) {
                builder.add(ScanUtil.resolveRoot(root));
            }
        }
        scanClientSettings.setFileUriSet(builder.build());
        // Options that were not given get placeholder text rather than null, so every setter below
        // always receives a string.
        scanClientSettings.setProject(OptionalConfig.option(commandLine, "project").or("Unspecified Value For Project").get());
        scanClientSettings.setRelease(OptionalConfig.option(commandLine, "release").or("Unspecified Value For Release").get());
        scanClientSettings.setDryRunReadFile(OptionalConfig.option(commandLine, "dryRunReadFile").or("No dry run file.").get());
        scanClientSettings.setDryRunWriteDir(OptionalConfig.option(commandLine, "dryRunWriteDir").or("No dry run file.").get());
        scanClientSettings.setLogDir(OptionalConfig.option(commandLine, "logDir").or("Unspecified Value").get());

        // The reporter's data and log roots come from the options or their placeholders; self-test
        // mode replaces the data root further down.
        scanReporter.setDataRootDir(scanClientSettings.getDryRunWriteDir());
        scanReporter.setLogRootDir(scanClientSettings.getLogDir());

        final OptionalConfig selfTestOp = OptionalConfig.flag(commandLine, "selfTest", OptionalConfig.defaultValue("false"));
        scanClientSettings.setSelfTest(Boolean.valueOf(selfTestOp.isPresent()));

        // Server defaults are http, localhost, port 8080 and an empty context; "none" as the
        // password makes execute prompt for one on the console.
        scanClientSettings.setScheme(OptionalConfig.option(commandLine, "scheme").or("http").get());
        scanClientSettings.setHost(OptionalConfig.option(commandLine, "host").or("localhost").get());
        scanClientSettings.setPort(OptionalConfig.option(commandLine, "port").or("8080").get());
        scanClientSettings.setServerContext(OptionalConfig.option(commandLine, "serverContext").or("").get());
        scanClientSettings.setUsername(OptionalConfig.option(commandLine, "username").or("none").get());
        scanClientSettings.setPassword(OptionalConfig.option(commandLine, "password").or("none").get());

        // At least one scan root is required unless the run is a self-test, which supplies its own
        // files, or a dry-run read, which scans no path.
        if (scanClientSettings.getFileUriSet().isEmpty() && !scanClientSettings.isSelfTest() && !scanClientSettings.readFromDryRunFile()) {
            throw new ParseException(bundle.getString("input.validation.error.missingPathElement"));
        }

        if (scanClientSettings.isSelfTest()) {
            // Self-test data files go under java.io.tmpdir/scan.cli, which keeps them apart from
            // any dryRunWriteDir given.
            scanReporter.setDataRootDir(System.getProperty("java.io.tmpdir") + File.separator + "scan.cli");
        }
    }

    /**
     * This method is called by run(). This is the main program routine for the remote scan cli client.
     */
    @Override
    protected ExitStatus execute() throws Exception {
        logger.info("Start scan loop: {}...", scanClientSettings);
        // Collected so the finally block can report every finished scan, even when an exception
        // escapes the loop.
        final List<ScanExecResult> resultList = Lists.newArrayList();
        // Combines the scans' statuses: the first non-success status is kept, and a later
        // different one turns it into FAILURE. For example, NO_HOST then NO_HOST returns NO_HOST,
        // while NO_HOST then NO_PERMISSION returns FAILURE.
        ExitStatus errorExistStatus = null;

        try {

            if (scanClientSettings.isSelfTest()) {
                System.out.println("Self-testing signature version " + clientScanGatherer.getSignatureVersion());
            }

            // The gatherer gets the project and release only when both are given; a single one of
            // them is not passed on here.
            if ((scanClientSettings.isProjectSpecified() || scanClientSettings.isReleaseSpecified())) {
                if (scanClientSettings.isProjectSpecified() && scanClientSettings.isReleaseSpecified()) {
                    clientScanGatherer.setProject(scanClientSettings.getProject());
                    clientScanGatherer.setRelease(scanClientSettings.getRelease());
                }
            }

            // A write-only dry run never contacts the server, so login and the password prompt are
            // skipped.
            if (!scanClientSettings.isWriteDryRunFileOnly()) {
                logger.info("Initialize client for {}:{}", scanClientSettings.getHost(), scanClientSettings.getPort());
                // An empty password or the "none" default triggers an interactive prompt;
                // readPassword does not echo the typed characters.
                if (StringUtils.isEmpty(scanClientSettings.getPassword()) || scanClientSettings.getPassword().equals("none")) {
                    final Console cons = System.console();
                    final char[] password = cons.readPassword("%s", "Password has not been set.  Please enter password: ");
                    scanClientSettings.setPassword(new String(password));
                }

                scannerApi = scannerApiFactory.getAuthenticatedScannerApi(scanClientSettings.getScheme(), scanClientSettings.getHost(),
                        scanClientSettings.getPort(), scanClientSettings.getServerContext(), scanClientSettings.getUsername(),
                        scanClientSettings.getPassword());
            }

            // A dry-run read is a single scan with no path, and its status is returned directly,
            // bypassing the combining loop and reachedGoal.
            if (scanClientSettings.readFromDryRunFile()) {
                final ScanExecResult lastResult = executeSingleScan(null);

                logger.info("ScanExecResult: {}", lastResult);
                resultList.add(lastResult);

                return lastResult.getResult();
            } else {
                final Set<URI> uris = determineUrisToScan();
                for (final URI uri : uris) {
                    final ScanExecResult lastResult = executeSingleScan(uri);
                    logger.info("ScanExecResult: {}", lastResult);
                    resultList.add(lastResult);
                    if (!lastResult.getResult().equals(ExitStatus.SUCCESS)) {
                        if (errorExistStatus == null) {
                            errorExistStatus = lastResult.getResult();
                        } else if (!errorExistStatus.equals(lastResult.getResult())) {
                            errorExistStatus = ExitStatus.FAILURE;
                        }
                    }
                    // Set after every URI whatever that scan's outcome, so a shutdown after this
                    // point sends no "Stopped By User" status.
                    reachedGoal = true;
                }
            }
        } finally {
            // Runs on both normal return and exception, so the log records whatever results were
            // collected.
            if (scanClientSettings.isLogDirSpecified()) {
                scanReporter.reportResultLog(resultList);
            }
        }
        logger.info("Scan loop done.");
        if (errorExistStatus != null) {
            return errorExistStatus;
        }
        return ExitStatus.SUCCESS;
    }

    @Override
    protected ExitStatus handleException(final Exception exception) {
        // Unwraps a single layer: a RuntimeException that wraps a checked Exception is mapped by
        // its cause, so the checks below can see, for example, an AuthenticationException.
        Exception effectiveException = exception;
        if ((exception instanceof RuntimeException) && (exception.getCause() instanceof Exception)) {
            // TODO unwrap all nested RuntimeExceptions?
            effectiveException = (Exception) exception.getCause();
        }
        return doHandleException(effectiveException);
    }

    private ExitStatus doHandleException(final Exception exception) {
        ExitStatus result;
        // Order matters: a connection failure, itself or as the cause, is checked first, then a 402
        // from the REST layer, then permission problems; anything else falls back to the base Tool
        // mapping.
        if ((exception instanceof ResourceAccessException) || (exception.getCause() instanceof ResourceAccessException)) {
            result = ExitStatus.NO_HOST;
        } else if ((exception instanceof RestException) && (HttpStatus.PAYMENT_REQUIRED.equals(((RestException) exception).getHttpStatus()))) {
            result = ExitStatus.NO_REGISTRATION;
        } else if ((exception instanceof AuthenticationException) || ("403 Forbidden".equals(exception.getMessage()))) {
            result = ExitStatus.NO_PERMISSION;
        } else {
            result = super.handleException(exception);
        }
        return result;
    }

    private Set<URI> determineUrisToScan() throws IOException {
        final Set<URI> uris;
        // Self-test mode ignores the positional roots and scans the fixed archives under
        // java.io.tmpdir instead.
        if (scanClientSettings.isSelfTest()) {
            final ImmutableSet.Builder<URI> builder = ImmutableSet.builder();
            for (final String file : SELF_TEST_FILES) {
                final String root = System.getProperty("java.io.tmpdir") + File.separator + file;
                final URI uri = ScanUtil.resolveRoot(root);
                builder.add(uri);
            }
            uris = builder.build();
        } else {
            uris = scanClientSettings.getFileUriSet();
        }
        return uris;
    }

    /**
     * Performs a single scan and returns its ScanExecResult. Exceptions raised during the scan are mapped to the result status.
     *
     * @param pathEntry
     * @return
     */
    @SuppressWarnings({ "PMD.ConfusingTernary" })
    private ScanExecResult executeSingleScan(final URI pathEntry) throws Exception {
        ScanExecResultBuilder scanExecResultBuilder = ScanExecResultBuilder.builder();
        ExitStatus result = ExitStatus.SUCCESS;
        logger.info("Execute scan {}....", pathEntry);
        // Clearing the previous URI's scan keeps a failure in this scan from being reported
        // against an earlier one.
        theScan = null;
        ScanContainerView scanContainer = null;
        try {
            scanExecResultBuilder = scanExecResultBuilder.add(scanClientSettings);

            Properties testProps = null;
            // Loads the expected values and downloads the archive if needed before scanning it;
            // pathEntry is non-null here because self-test URIs come from determineUrisToScan.
            if (scanClientSettings.isSelfTest()) {
                final String path = pathEntry.getPath();
                testProps = loadTestProps(path);
                ensureTestFileIsDownloaded(path, testProps);
            }

            if (scanClientSettings.readFromDryRunFile()) {
                final ScanView scan = recoverDryRunFile();
                scanExecResultBuilder = scanExecResultBuilder.add(scan);
                // A scan recovered from a dry-run file is counted as created, because
                // recoverDryRunFile creates it on the server.
                scanExecResultBuilder = scanExecResultBuilder.addScanCreated();
            } else {
                final Pair<ScanContainerView, Boolean> scanPair = scanFile(pathEntry, scanClientSettings.getProject(), scanClientSettings.getRelease());
                scanContainer = scanPair.getLeft();
                // True only when scanFile created the scan on the server, which later decides
                // whether a failure status is sent.
                if (scanPair.getRight()) {
                    scanExecResultBuilder = scanExecResultBuilder.addScanCreated();
                }
                // A container with a recorded problem is neither persisted nor posted, but it is
                // still self-tested and added to the result.
                if (null == scanContainer.getScanProblem()) {
                    if (scanClientSettings.isWriteDryRunFileOnly()) {
                        scanExecResultBuilder = scanExecResultBuilder.addDataFileName(scanReporter.persistScanContainer(scanContainer));
                    } else {
                        final ScanView scan = submitScanContainer(scanContainer);
                        scanExecResultBuilder = scanExecResultBuilder.add(scan);
                    }
                }
                if (scanClientSettings.isSelfTest()) {
                    runSelfTest(scanContainer, pathEntry.getPath(), testProps);
                }
                scanExecResultBuilder = scanExecResultBuilder.add(scanContainer);
            }
        } catch (final Exception e) {
            // The exception becomes this scan's status instead of propagating, so the loop in
            // execute goes on to the next URI.
            result = handleException(e);
            final ScanExecResult r = scanExecResultBuilder.add(result).build();
            // With a log directory set, a failed scan that got as far as a container is logged
            // right away as well as at the end of execute.
            if ((null != r) && (null != r.getScanContainer()) && scanClientSettings.isLogDirSpecified()) {
                scanReporter.reportResultLog(r);
            }
        } finally {
            // Runs on both paths and records SUCCESS or the mapped failure status before the
            // result is built below.
            scanExecResultBuilder = scanExecResultBuilder.add(result);
            logger.info("Scan done: {}.", result);
        }

        final ScanExecResult scanExecResult = scanExecResultBuilder.build();

        String statusMessage = null;
        // Server-side failure reporting needs a scan view; the problem's exception type becomes
        // the status message, and without a problem the message stays null.
        if ((theScan != null) && !scanExecResult.getResult().equals(ExitStatus.SUCCESS)) {
            if ((scanContainer != null) && (scanContainer.getScanProblem() != null)) {
                final Problem theProblem = scanContainer.getScanProblem().getProblem();
                logger.info("Scan failed with exception type: " + theProblem.getExceptionType());
                statusMessage = theProblem.getExceptionType();
            }
            try {
                // mark the scan status as failed
                if (!scanClientSettings.isWriteDryRunFileOnly() && scanExecResult.isScanCreated()) {
                    // The scan's file count fills both count fields of the ERROR status.
                    scannerApi.updateScanStatus(new ScanStatus(theScan.getId(), Status.ERROR, statusMessage, scanExecResult.getFileCount(), scanExecResult
                            .getFileCount(), 0L));
                }
            } catch (final Exception e) {
                // Errors while reporting the failure are logged at debug level and dropped, so the
                // scan's own result is still returned.
                logger.debug("Unable to persist results.", e);
            }
        }

        return scanExecResult;
    }

    private Pair<ScanContainerView, Boolean> scanFile(final URI pathEntry, final Optional<String> project, final Optional<String> release)
            throws URISyntaxException {
        // The scan name comes from the URI's path, and the host name of this machine is recorded
        // with it.
        final String scanName = ScanUtil.generatedScanName(pathEntry.getPath());
        final String hostName = HostUtil.getHostName();
        final String baseDir = pathEntry.toASCIIString();
        boolean isScanCreated = false;

        // The local view carries the gatherer's container and signature versions, a "SN#" prefixed
        // name and the base directory both as a URI and as text.
        theScan = new ScanView(clientScanGatherer.getScanContainerVersion(), clientScanGatherer.getSignatureVersion(), hostName, "SN#" + scanName,
                new URI(baseDir), null, baseDir);

        // The container sent to create the scan holds only the view and the project and release;
        // the gathered nodes are posted later by submitScanContainer.
        final ScanContainerView tempScanContainer = new ScanContainerView(theScan, null, null, null, project, release);

        if (!scanClientSettings.isWriteDryRunFileOnly()) {
            // The server's reply replaces the local view, so the gather step and any later status
            // updates use the server's scan.
            theScan = scannerApi.create(tempScanContainer);
            isScanCreated = true;
        }

        // The gatherer walks the files for theScan; the pair also reports whether a server-side
        // scan now exists.
        final ScanContainerView scanContainer = clientScanGatherer.read(theScan);
        return ImmutablePair.of(scanContainer, isScanCreated);
    }

    private ScanView recoverDryRunFile() throws IOException {
        final String dryRunReadFileName = scanClientSettings.getDryRunReadfile();
        // The persisted container is sent to the server to create a new scan; theScan is not
        // assigned here, so the failure-status update in executeSingleScan does not cover this
        // path.
        final ScanContainerView scanContainer = scanReporter.getScanFromFile(dryRunReadFileName);
        return scannerApi.create(scanContainer);

    }

    private Properties loadTestProps(final String pathStr) {
        final File walkFile = pathStrToFile(pathStr);

        final String fileName = walkFile.getName();
        // The resource name comes from the file name alone; for example, a path ending in "/x.zip"
        // looks up selfTest/x.zip.properties. Guava's getResource throws IllegalArgumentException
        // if that resource is absent.
        final String resourceName = "selfTest/" + fileName + ".properties";
        final URL url = Resources.getResource(resourceName);
        final Properties properties = new Properties();
        final String text;
        try {
            text = Resources.toString(url, Charsets.UTF_8);
            properties.load(new StringReader(text));
        } catch (final IOException e) {
            System.err.println("Could not read properties file " + resourceName + " from classpath.");
            // A read failure is printed and null is returned instead of an exception.
            return null;
        }

        // A missing required key raises IncompleteTestPropertiesException, so callers get a
        // properties object with every key present.
        ensurePropertiesAreComplete(properties, resourceName);
        return properties;
    }

    private void ensureTestFileIsDownloaded(final String pathStr, final Properties testProps) throws TestFailedException {
        final File walkFile = pathStrToFile(pathStr);

        // An existing file is reused without a check here; runSelfTest verifies its MD5 later.
        if (!walkFile.exists()) {
            downloadFile(walkFile, testProps.getProperty(PROP_DOWNLOAD));
        }
    }

    private File pathStrToFile(final String pathStr) {
        String formattedPathStr = pathStr;
        // On Windows a URI path such as "/C:/tmp/x.zip" loses its leading slash to become
        // "C:/tmp/x.zip"; on systems with "/" as the separator the path is used unchanged.
        if ("\\".equals(File.separator) && ((pathStr.indexOf(File.separator) == 0) || (pathStr.indexOf('/') == 0))) {
            formattedPathStr = pathStr.substring(1);
        }
        return Paths.get(formattedPathStr).toFile();
    }

    /**
     * Checks the file's md5sum, then the five signatures of the archive's "/" directory as the scan
     * records it: the nodes below it, nested archives not entered, each by its path without leading
     * and trailing "/".
     */
    private void runSelfTest(final ScanContainerView scanContainer, final String pathStr, final Properties testProps) throws TestFailedException {
        final Path walkPath = pathStrToFile(pathStr).toPath();
        testMd5sum(walkPath, testProps);

        // Indexes the nodes by parent id so each directory's children can be looked up during the
        // walk.
        final Multimap<Long, ScanNode> children = ArrayListMultimap.create();
        ScanNode root = null;
        for (final ScanNode node : scanContainer.getScanNodeList()) {
            children.put(node.getParentId(), node);
            // The first directory named "/" in list order is taken as the root.
            if ((root == null) && NodeType.DIRECTORY.equals(node.getType()) && "/".equals(node.getName())) {
                root = node;
            }
        }
        if (root == null) {
            throw new TestFailedException("No \"/\" directory was found in the scan of " + walkPath);
        }
        final List<String> structureOnly = Lists.newArrayList();
        final List<String> shallowNoSize = Lists.newArrayList();
        final List<String> shallowWithSize = Lists.newArrayList();
        final List<String> deepNoSize = Lists.newArrayList();
        final List<String> deepWithSize = Lists.newArrayList();
        // pop takes from the head and addAll appends to the tail, so the walk is breadth-first;
        // the order does not matter because signature sorts the lines.
        final Deque<ScanNode> pending = new ArrayDeque<>(children.get(root.getId()));
        while (!pending.isEmpty()) {
            final ScanNode node = pending.pop();
            // For example, "/lib/a.jar/" becomes "lib/a.jar", and the line with size becomes
            // "lib/a.jar 1024".
            final String path = CharMatcher.is('/').trimFrom(node.getPath());
            deepNoSize.add(path);
            deepWithSize.add(path + " " + node.getSize());
            // The shallow signatures keep only the direct children of the root.
            if (root.getId().equals(node.getParentId())) {
                shallowNoSize.add(path);
                shallowWithSize.add(path + " " + node.getSize());
            }
            // Only directories are expanded, so the children of non-directory nodes never enter
            // any list.
            if (NodeType.DIRECTORY.equals(node.getType())) {
                structureOnly.add(path);
                pending.addAll(children.get(node.getId()));
            }
        }
        testSig(walkPath, testProps, signature(structureOnly), SIG_TYPE_STRUCTURE_ONLY);
        testSig(walkPath, testProps, signature(shallowNoSize), SIG_TYPE_SHALLOW_NO_SIZE);
        testSig(walkPath, testProps, signature(shallowWithSize), SIG_TYPE_SHALLOW_WITH_SIZE);
        testSig(walkPath, testProps, signature(deepNoSize), SIG_TYPE_DEEP_NO_SIZE);
        testSig(walkPath, testProps, signature(deepWithSize), SIG_TYPE_DEEP_WITH_SIZE);
    }

    /**
     * The lower-case hex SHA-1 of the UTF-8 text of the sorted lines, each ending in a newline.
     */
    private static String signature(final List<String> lines) {
        // Sorts the caller's list in place. For example, ["b", "a"] hashes the text "a\nb\n".
        Collections.sort(lines);
        final StringBuilder text = new StringBuilder();
        for (final String line : lines) {
            text.append(line).append('\n');
        }
        return Hashing.sha1().hashString(text, Charsets.UTF_8).toString();
    }

    private void downloadFile(final File walkFile, final String url) throws TestFailedException {
        System.out.println("Fetching test file to " + walkFile + "...");
        ReadableByteChannel rbc = null;
        try {
            // The connection is opened before the output file is created, so a bad URL or failed
            // connection leaves no empty file behind.
            final URL website = new URL(url);
            rbc = Channels.newChannel(website.openStream());
        } catch (final IOException e) {
            throw new TestFailedException("Could not download " + url + " to " + walkFile, e);
        }

        // Both the source channel and the file are closed whether the copy succeeds or fails.
        try (ReadableByteChannel source = rbc; FileOutputStream fos = new FileOutputStream(walkFile)) {
            // Long.MAX_VALUE as the count lets the copy run from file position 0 until the
            // download stream ends.
            fos.getChannel().transferFrom(source, 0, Long.MAX_VALUE);
        } catch (final IOException e) {
            throw new TestFailedException("Could not download " + url + " to " + walkFile, e);
        }
    }

    private void testSig(final Path walkPath, final Properties testProps, final String actualSig, final String propName) throws TestFailedException {
        if (Strings.isNullOrEmpty(actualSig)) {
            throw new TestFailedException("No " + propName + " signature was found for " + walkPath);
        }

        // Cannot be null here, because ensurePropertiesAreComplete required every signature key
        // when the properties were loaded.
        final String expectedSig = testProps.getProperty(propName);

        if (expectedSig.equals(actualSig)) {
            System.out.println(walkPath + " " + propName + " " + expectedSig + " matches: OK");
        } else {
            throw new TestFailedException("Found " + propName + " signature " + actualSig + " does not match expected " + propName + " " + expectedSig
                    + " for " + walkPath);
        }
    }

    private void testMd5sum(final Path walkPath, final Properties properties) throws TestFailedException {
        final String foundMd5sum;
        try {
            foundMd5sum = HashUtil.md5(walkPath);
        } catch (final IOException e) {
            throw new TestFailedException("Cannot determine md5sum of " + walkPath + ".", e);
        }

        final String expectedMd5sum = properties.getProperty(PROP_MD5SUM);
        // An exact string comparison, so the expected value must be written in the same text form
        // that HashUtil.md5 returns.
        if (!foundMd5sum.equals(expectedMd5sum)) {
            throw new TestFailedException("ERROR: " + walkPath + "'s md5sum " + foundMd5sum + " does not match the expected md5sum " + expectedMd5sum);
        }
        System.out.println(walkPath + " md5sum " + expectedMd5sum + " matches: OK");
    }

    private void ensurePropertiesAreComplete(final Properties properties, final String resourceName) {
        // All eight keys are required, including the file key, which this class does not read
        // anywhere else.
        final String[] requiredProperties = {
                PROP_DOWNLOAD, PROP_FILE, PROP_MD5SUM, SIG_TYPE_DEEP_WITH_SIZE, SIG_TYPE_DEEP_NO_SIZE, SIG_TYPE_STRUCTURE_ONLY, SIG_TYPE_SHALLOW_WITH_SIZE,
                SIG_TYPE_SHALLOW_NO_SIZE };
        for (final String requiredProperty : requiredProperties) {
            if (properties.getProperty(requiredProperty) == null) {
                throw new IncompleteTestPropertiesException("Property " + requiredProperty + " was not found in the test properties resource " + resourceName);
            }
        }
    }

    private ScanView submitScanContainer(final ScanContainerView scanContainer) throws AuthenticationException {
        // A write-only dry run returns an empty view without contacting the server.
        if (scanClientSettings.isWriteDryRunFileOnly()) {
            logger.info("dryRun - don't post scan");
            return new ScanView();
        }

        logger.info("Post Scan...");
        // Posts the gathered nodes to the scan that scanFile created, and returns the server's
        // view of it.
        return scannerApi.update(scanContainer);
    }
}
