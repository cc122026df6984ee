/*
 * Tests reading a scan container back from a JSON file, and splitting a system property at commas
 * into an array.
 */
package com.garnorio.scan.api.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.garnorio.core.json.JsonUtil;
import com.garnorio.core.version.Version;
import com.garnorio.scan.api.ClientSignatureType;
import com.garnorio.scan.api.NodeType;
import com.garnorio.scan.api.Problem;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.ScanNode;
import com.garnorio.scan.api.ScanProblem;
import com.garnorio.scan.api.ScanView;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScanApiUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void scanWrittenAsJsonIsReadBackFromItsFile() throws Exception {
        ScanView scan = new ScanView(new Version(1, 0, 0), new Version(5, 0, 0), "host", "SN#x", "/tmp/x", null, null);
        // The node carries one signature hash keyed by its type, and it must come back under the
        // same key.
        ScanNode node = new ScanNode(0L, null, NodeType.FILE, "a.so", "a.so", 40, "file:/tmp/x", null, null,
                ImmutableMap.of(ClientSignatureType.FILE_SHA1, "da39a3ee"));
        ScanProblem problem = new ScanProblem(0L, new Problem("java.io.IOException", null, "bad", "", 1L), true);
        ScanContainerView written = new ScanContainerView(scan, null, Arrays.asList(problem), Arrays.asList(node),
                Optional.of("project"), Optional.<String> absent());
        File file = folder.newFile("scan.json");
        // The file is written with the shared mapper, which registers the Guava and Joda modules
        // these fields need.
        JsonUtil.configuredObjectMapper().writeValue(file, written);

        ScanContainerView read = ScanApiUtil.getScanFromFile(file.getPath());
        // The string forms cover the whole structure; the creation time is compared as millis so
        // that only the instant matters, not its zone.
        assertEquals(written.toString(), read.toString());
        assertEquals(scan.getCreatedOn().getMillis(), read.getCreatedOn().getMillis());
        assertEquals("da39a3ee", read.getScanNodeList().get(0).getSignatureHash(ClientSignatureType.FILE_SHA1));
        assertEquals("bad", read.getScanProblemList().get(0).getProblem().getMessage());
        assertEquals(Optional.of("project"), read.getProject());
        assertEquals(Optional.absent(), read.getRelease());
    }

    @Test
    public void propertySplitsAtCommasAndIsEmptyWhenUnset() {
        // A property name private to this test, cleared in finally so that the unset case below
        // sees no value.
        System.setProperty("scanApiUtilTest.list", "exe,so");
        try {
            // The value splits at each comma into items without spaces.
            assertArrayEquals(new String[] { "exe", "so" }, ScanApiUtil.getPropertyAsArray("scanApiUtilTest.list"));
        } finally {
            System.clearProperty("scanApiUtilTest.list");
        }
        // An unset property gives an empty array, not null.
        assertEquals(Collections.emptyList(), Arrays.asList(ScanApiUtil.getPropertyAsArray("scanApiUtilTest.list")));
    }
}
