/*
 * Runs the scan client through runWithStatus with command-line arguments, as its main would, and
 * checks the exit status and what reached a ScanServerStub that is started on a free port before
 * each test and stopped after it. Tests build small sample folders holding a library file and a
 * zip, then upload them, write them as a dry-run JSON file and read it back, or upload such a file
 * later. Other cases map a wrong password, a stopped server and a lapsed registration to their
 * exit statuses, and check the usage text and the ERROR status a server scan gets when its root is
 * missing.
 */
package com.garnorio.scan.cli.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garnorio.core.tool.util.ExitStatus;
import com.garnorio.scan.api.ClientSignatureType;
import com.garnorio.scan.api.NodeType;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.ScanNode;
import com.garnorio.scan.api.util.ScanApiUtil;
import com.garnorio.stubs.ScanServerStub;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ObjectArrays;
import com.google.common.hash.Hashing;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The scan client's jobs, run as main runs them, against the scan server stand-in.
 */
public class ScanClientTest {

    /**
     * User and password that the stub accepts; server(...) passes them on every connected run.
     */
    private static final String USER = "sysadmin";

    private static final String PASSWORD = "secret";

    /**
     * Forty-eight bytes written both as a.so and as the zipped x.txt, so each expected hash is
     * computed from this one string.
     */
    private static final String LIBRARY = Strings.repeat("library ", 6);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ScanServerStub server;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the stub pick a free port, which port() reads back;
        // lapsedRegistrationIsNoRegistration passes true for the last argument instead of false.
        server = new ScanServerStub(0, USER, PASSWORD, false);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Prepends the connection options, which puts the password at index 5: "--port", port,
     * "--username", user, "--password", password. wrongPasswordIsNoPermission overwrites that
     * slot.
     */
    private String[] server(String... args) {
        return ObjectArrays.concat(new String[] { "--port", String.valueOf(server.port()), "--username", USER,
                "--password", PASSWORD }, args, String.class);
    }

    private static int run(String... args) {
        return new ScanClient().runWithStatus(args);
    }

    /** A folder with a library and a zip: two directories, the root and the zip's "/", and three other nodes. */
    private String sample(String name) throws IOException {
        File root = folder.newFolder(name);
        Files.write(new File(root, "a.so").toPath(), LIBRARY.getBytes(StandardCharsets.UTF_8));
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(new File(root, "pack.zip").toPath()))) {
            zip.putNextEntry(new ZipEntry("x.txt"));
            zip.write(LIBRARY.getBytes(StandardCharsets.UTF_8));
        }
        // The path has no trailing separator; scanIsCreatedAndUploaded expects the server's
        // baseDir to be this path plus "/".
        return root.getPath();
    }

    private File writeDryRun() throws IOException {
        return writeDryRun(sample("sample"));
    }

    private File writeDryRun(String sample) throws IOException {
        // TemporaryFolder.newFolder fails when the folder already exists, so a test can write only
        // one dry run.
        File dir = folder.newFolder("dry");
        assertEquals(ExitStatus.SUCCESS.status(), run("--dryRunWriteDir", dir.getPath(), sample));
        // The client writes its JSON into a "data" subfolder, and exactly one file is expected
        // there per run.
        File[] files = new File(dir, "data").listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    private ObjectNode onlyScan() {
        assertEquals(1, server.scans().size());
        return Iterables.getOnlyElement(server.scans().values());
    }

    @Test
    public void scanIsCreatedAndUploaded() throws IOException {
        String sample = sample("sample");
        assertEquals(ExitStatus.SUCCESS.status(), run(server("--project", "p", "--release", "r", sample)));
        ObjectNode scan = onlyScan();
        // Two directories plus three other nodes make up the five nodes of the sample.
        assertEquals(2, scan.get("numDirs").asLong());
        assertEquals(3, scan.get("numNonDirFiles").asLong());
        assertEquals(sample + "/", scan.get("baseDir").asText());
        // The upload leaves the scan UNSTARTED on the server.
        assertEquals("UNSTARTED", scan.get("status").asText());
    }

    @Test
    public void dryRunWritesTheScanAsJsonAndNothingToTheServer() throws IOException {
        ScanContainerView scan = ScanApiUtil.getScanFromFile(writeDryRun().getPath());
        // Five nodes: the root, the zip's "/", a.so, pack.zip and x.txt.
        assertEquals(5, scan.getFileCount());
        ScanNode library = Iterables.find(scan.getScanNodeList(), node -> node.getName().equals("a.so"));
        assertEquals(Hashing.sha1().hashString(LIBRARY, StandardCharsets.UTF_8).toString(),
                library.getSignatureHash(ClientSignatureType.FILE_SHA1));
        assertTrue(server.scans().isEmpty());
    }

    @Test
    public void hashAndWalkSettingsComeFromSystemProperties() throws IOException {
        // Turn MD5 on and SHA-1 off, limit hashing to the txt extension, and make the walk include
        // symbolic links.
        Map<String, String> settings = ImmutableMap.of("blackduck.scan.cli.collect.md5", "true",
                "blackduck.scan.cli.collect.sha1", "false", "blackduck.scan.cli.hashwhitelist", "txt",
                "blackduck.scan.includeSymlinks", "true");
        String sample = sample("linked");
        Files.createSymbolicLink(new File(sample, "link.so").toPath(), new File(sample, "a.so").toPath());
        // These are JVM-wide properties; the finally block removes their keys so later tests in
        // the same JVM run with the defaults.
        System.getProperties().putAll(settings);
        try {
            List<ScanNode> nodes = ScanApiUtil.getScanFromFile(writeDryRun(sample).getPath()).getScanNodeList();
            ScanNode text = Iterables.find(nodes, node -> node.getName().equals("x.txt"));
            assertEquals(Hashing.md5().hashString(LIBRARY, StandardCharsets.UTF_8).toString(),
                    text.getSignatureHash(ClientSignatureType.FILE_MD5));
            // With SHA-1 off the signature map has no SHA-1 key at all, not merely a null value.
            assertFalse(text.getSignatures().containsKey(ClientSignatureType.FILE_SHA1));
            assertNull(Iterables.find(nodes, node -> node.getName().equals("link.so")).getSignatureHash(ClientSignatureType.FILE_MD5));
        } finally {
            System.getProperties().keySet().removeAll(settings.keySet());
        }
    }

    @Test
    public void dryRunFileIsUploadedLater() throws IOException {
        File dryRun = writeDryRun();
        // Uploading a dry-run file needs no path argument; the scan comes wholly from the file.
        assertEquals(ExitStatus.SUCCESS.status(), run(server("--dryRunReadFile", dryRun.getPath())));
        ScanContainerView written = ScanApiUtil.getScanFromFile(dryRun.getPath());
        // Directory count comes from the written file; the server's non-directory count must be
        // the file count minus that.
        long dirs = written.getScanNodeList().stream().filter(node -> node.getType() == NodeType.DIRECTORY).count();
        ObjectNode scan = onlyScan();
        assertEquals(written.getBaseDir(), scan.get("baseDir").asText());
        assertEquals(dirs, scan.get("numDirs").asLong());
        assertEquals(written.getFileCount() - dirs, scan.get("numNonDirFiles").asLong());
    }

    @Test
    public void logDirGetsALogPerRoot() throws IOException {
        File logs = folder.newFolder("logs");
        // Two roots in one run; the log subfolder must then hold one log per root.
        assertEquals(ExitStatus.SUCCESS.status(), run(server("--logDir", logs.getPath(), sample("one"), sample("two"))));
        File[] files = new File(logs, "log").listFiles();
        assertEquals(2, files.length);
        String log = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        // listFiles gives no order, so files[0] may be either log; both roots have the same five
        // nodes, so the checked text holds for each. The log is the failure message.
        assertTrue(log, log.contains("Status: SUCCESS") && log.contains("Files: 5"));
    }

    @Test
    public void wrongPasswordIsNoPermission() throws IOException {
        String[] args = server(sample("sample"));
        // Index 5 is the password slot that server(...) fills.
        args[5] = "wrong";
        assertEquals(ExitStatus.NO_PERMISSION.status(), run(args));
    }

    @Test
    public void noServerIsNoHost() throws IOException {
        String[] args = server(sample("sample"));
        // Stopping the stub first leaves nothing listening on the port, which the client reports
        // as NO_HOST.
        server.stop();
        assertEquals(ExitStatus.NO_HOST.status(), run(args));
    }

    @Test
    public void lapsedRegistrationIsNoRegistration() throws IOException {
        // A second stub with the registration flag set runs on its own port, so the server from
        // startServer is unused here and is still stopped in stopServer.
        ScanServerStub lapsed = new ScanServerStub(0, USER, PASSWORD, true);
        lapsed.start();
        try {
            assertEquals(ExitStatus.NO_REGISTRATION.status(), run("--port", String.valueOf(lapsed.port()), "--username", USER,
                    "--password", PASSWORD, sample("sample")));
        } finally {
            lapsed.stop();
        }
    }

    @Test
    public void noPathPrintsTheUsageAndFails() {
        // System.out is swapped for a buffer to catch the usage text and restored in finally even
        // when the status check fails.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            // Connection options only, no path to scan.
            assertEquals(ExitStatus.FAILURE.status(), run(server()));
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("--dryRunWriteDir <dir>"));
    }

    @Test
    public void rootThatCannotBeScannedMarksTheServerScanError() {
        // The root does not exist, yet the client still creates one server scan, then marks it
        // ERROR with the exception's class name as its status message; only a non-success exit
        // status is required.
        int status = run(server(new File(folder.getRoot(), "missing").getPath()));
        assertNotEquals(ExitStatus.SUCCESS.status(), status);
        ObjectNode scan = onlyScan();
        assertEquals("ERROR", scan.get("status").asText());
        assertEquals("java.nio.file.NoSuchFileException", scan.get("statusMessage").asText());
    }
}
