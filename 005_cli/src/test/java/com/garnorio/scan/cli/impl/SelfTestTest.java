/*
 * Runs the client's --selfTest with a fresh dry-run folder and captures what it prints. The
 * archive it checks is looked up under the JVM's temporary directory: the passing case expects six
 * "matches: OK" lines, and the failing case points java.io.tmpdir at a folder holding other bytes
 * under the archive's name and expects FAILURE with no match.
 */
package com.garnorio.scan.cli.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.garnorio.core.tool.util.ExitStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * --selfTest on the archive that the build puts into the tests' temporary folder.
 */
public class SelfTestTest {

    /**
     * File name that anotherFileUnderThatNameFails reuses for its substitute file.
     */
    private static final String ARCHIVE = "jetty-distribution-7.4.3.v20110701.zip";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String runSelfTest(int expectedStatus) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // An auto-flushing UTF-8 stream, decoded with the same charset afterwards, so no printed
        // text is lost or garbled.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            assertEquals(expectedStatus, new ScanClient().runWithStatus(
                    new String[] { "--selfTest", "--dryRunWriteDir", folder.newFolder().getPath() }));
        } finally {
            System.setOut(out);
        }
        return new String(printed.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void archiveMatchesItsMd5sumAndSignatures() throws Exception {
        String printed = runSelfTest(ExitStatus.SUCCESS.status());
        // Splitting with limit -1 keeps a trailing empty piece, so pieces minus one counts every
        // occurrence: "a matches: OK" gives two pieces, one match.
        assertEquals(printed, 6, printed.split("matches: OK", -1).length - 1);
    }

    @Test
    public void anotherFileUnderThatNameFails() throws Exception {
        String tmpdir = System.getProperty("java.io.tmpdir");
        File other = folder.newFolder("other");
        Files.write(new File(other, ARCHIVE).toPath(), "not the archive".getBytes(StandardCharsets.UTF_8));
        // java.io.tmpdir is a JVM-wide property and is set back in finally.
        System.setProperty("java.io.tmpdir", other.getPath());
        try {
            assertFalse(runSelfTest(ExitStatus.FAILURE.status()).contains("matches: OK"));
        } finally {
            System.setProperty("java.io.tmpdir", tmpdir);
        }
    }
}
