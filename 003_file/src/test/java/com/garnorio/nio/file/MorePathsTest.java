/*
 * Tests the byte sources, the path funnel and the URI lookup of MorePaths.
 */
package com.garnorio.nio.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.google.common.hash.Hashing;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MorePathsTest {

    /**
     * System property that switches newByteSource to the channel-sharing source.
     */
    private static final String EXPERIMENTAL = "blackduck.morePaths.experimentalPathByteSource";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void byteSourcesReadTheFileEachStreamOnItsOwnOrSharingOneChannel() throws Exception {
        Path path = Files.write(folder.getRoot().toPath().resolve("a.txt"), "abcdef".getBytes(StandardCharsets.US_ASCII));
        // Without the property the source reads the whole file.
        assertArrayEquals("abcdef".getBytes(StandardCharsets.US_ASCII), MorePaths.newByteSource(path).read());
        System.setProperty(EXPERIMENTAL, "true");
        try {
            ByteSource shared = MorePaths.newByteSource(path);
            try (InputStream first = shared.openStream(); InputStream second = shared.openStream()) {
                // Streams opened from the shared source use one channel and its position, so reads
                // interleave: the first gets a, the second b, and the first goes on from c.
                assertEquals('a', first.read());
                assertEquals('b', second.read());
                assertEquals("cdef", new String(ByteStreams.toByteArray(first), StandardCharsets.US_ASCII));
            }

            // a failed open leaves the next one to open the channel
            Path later = folder.getRoot().toPath().resolve("later.txt");
            // Creating the source does not open the file; openStream does, and throws
            // NoSuchFileException while the file is missing.
            ByteSource missing = MorePaths.newByteSource(later);
            try {
                missing.openStream();
                throw new AssertionError("the file is not there yet");
            } catch (NoSuchFileException expected) {
                // nothing was opened
            }
            Files.write(later, "abcdef".getBytes(StandardCharsets.US_ASCII));
            // This open succeeds and reads everything, so the earlier failure cached no broken
            // channel.
            try (InputStream in = missing.openStream()) {
                assertEquals("abcdef", new String(ByteStreams.toByteArray(in), StandardCharsets.US_ASCII));
            }
        } finally {
            // Clearing the property in finally keeps it from leaking into other tests in the same
            // JVM.
            System.clearProperty(EXPERIMENTAL);
        }
    }

    @Test
    public void funnelHashesThePathString() {
        // The funnel feeds the path's string as unencoded chars, so the hash equals hashing "/a/b"
        // directly.
        assertEquals(Hashing.sha1().hashObject(Paths.get("/a/b"), MorePaths.pathFunnel()),
                Hashing.sha1().hashUnencodedChars("/a/b"));
        assertNotEquals(Hashing.sha1().hashObject(Paths.get("/a/b"), MorePaths.pathFunnel()),
                Hashing.sha1().hashObject(Paths.get("/a/c"), MorePaths.pathFunnel()));
    }

    @Test
    public void getFindsDefaultPathsAndRethrowsForUnknownSchemes() {
        // A file URI resolves on the default file system with the escaped space decoded.
        assertEquals(Paths.get("/tmp/x y"), MorePaths.get(URI.create("file:///tmp/x%20y")));
        // A path on the default file system has no container path.
        assertFalse(MorePaths.containerPath(Paths.get("/tmp")).isPresent());
        try {
            MorePaths.get(URI.create("nosuchscheme:/a!/b"));
            throw new AssertionError("no provider has that scheme");
        } catch (FileSystemNotFoundException expected) {
            // the lookup's own exception comes through
        }
    }
}
