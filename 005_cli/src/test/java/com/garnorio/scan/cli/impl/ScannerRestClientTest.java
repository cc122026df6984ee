/*
 * Drives an IScannerClient from RestApiFactory against a ScanServerStub through one scan's life:
 * read the signature version, create a scan, upload its nodes with project and release, set its
 * status to ERROR and read it back. The stub starts on a free port and is stopped in finally, so a
 * failing assertion still frees it.
 */
package com.garnorio.scan.cli.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.garnorio.core.version.Version;
import com.garnorio.scan.api.NodeType;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.ScanNode;
import com.garnorio.scan.api.ScanStatus;
import com.garnorio.scan.api.ScanView;
import com.garnorio.scan.api.Status;
import com.garnorio.scan.api.client.IScannerClient;
import com.garnorio.stubs.ScanServerStub;
import com.google.common.base.Optional;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;

/**
 * ScannerRestClient's calls, with log-in, as the scan client builds it.
 */
public class ScannerRestClientTest {

    /**
     * Node 0 is the root with no parent; every other id gets parent 0, so the nodes form one level
     * under the root.
     */
    private static ScanNode node(long id, NodeType type) {
        return new ScanNode(id, id == 0 ? null : 0L, type, "n" + id, "n" + id, 0, null, null, null, null);
    }

    @Test
    public void callsReachTheServerAfterLoggingIn() throws Exception {
        ScanServerStub server = new ScanServerStub(0, "user", "password", false);
        server.start();
        try {
            // The factory logs in with the stub's user and password before returning the client.
            IScannerClient api = new RestApiFactory().getAuthenticatedScannerApi("http", "localhost",
                    String.valueOf(server.port()), "", "user", "password");
            assertEquals(new Version(5, 0, 0), api.getSignatureVersion());

            // The new scan's signature version is the server's own; "SN#x" is the owner token that
            // the created scan must echo.
            ScanView scan = new ScanView(new Version(1, 0, 0), api.getSignatureVersion(), "host", "SN#x", "/x", null, null);
            ScanView created = api.create(new ScanContainerView(scan, null, null, null, Optional.<String> absent(),
                    Optional.<String> absent()));
            assertEquals(Status.UNSTARTED, created.getStatus());
            assertEquals("SN#x", created.getOwnerEntityKeyToken());

            ScanView uploaded = api.update(new ScanContainerView(created, null, null, Arrays.asList(node(0, NodeType.DIRECTORY),
                    node(1, NodeType.DIRECTORY), node(2, NodeType.FILE)), Optional.of("p"), Optional.of("r")));
            // Root and node 1 are directories and node 2 a file, giving two directories and one
            // non-directory.
            assertEquals(2, uploaded.getNumDirs());
            assertEquals(1, uploaded.getNumNonDirFiles());

            ScanView failed = api.updateScanStatus(new ScanStatus(created.getId(), Status.ERROR, "why", null, null, null));
            assertEquals(Status.ERROR, failed.getStatus());
            // The status message set above is read back through get, while an unknown id yields an
            // absent Optional.
            assertEquals("why", api.get(created.getId()).get().getStatusMessage());
            assertFalse(api.get(UUID.randomUUID()).isPresent());
        } finally {
            server.stop();
        }
    }
}
