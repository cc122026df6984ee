/*
 * Tests the filters that PathMatchers builds: extension and archive matching, combining with and,
 * or and negate, size, directory and hidden checks, and nested depth limits. Files are written
 * into a temporary folder so that the size and directory checks read real attributes.
 */
package com.garnorio.nio.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PathMatchersTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes that many zero bytes, so the file's size is exactly size.
     */
    private Path file(String name, int size) throws IOException {
        return Files.write(folder.getRoot().toPath().resolve(name), new byte[size]);
    }

    @Test
    public void extensionsMatchTheLastOneAndArchivesIgnoreCase() {
        assertTrue(PathMatchers.extension("class").matches(Paths.get("a/B.class")));
        assertFalse(PathMatchers.extension(".class").matches(Paths.get("a/B.CLASS")));
        // The extension must follow a dot, so "foogz" does not match gz.
        assertFalse(PathMatchers.extension("gz").matches(Paths.get("foogz")));
        // Only the last extension counts: "x.tar.gz" matches gz but not tar.
        assertTrue(PathMatchers.extensions("gz", "jar").matches(Paths.get("x.tar.gz")));
        assertFalse(PathMatchers.extensions("tar").matches(Paths.get("x.tar.gz")));
        // An empty extension list matches everything, even a name with no extension.
        assertTrue(PathMatchers.extensions().matches(Paths.get("README")));
        // isArchive ignores case, so "Lib.JAR" counts.
        assertTrue(PathMatchers.isArchive().matches(Paths.get("lib/Lib.JAR")));
        assertFalse(PathMatchers.isArchive().matches(Paths.get("lib/lib.txt")));
        try {
            // An extension that contains a dot is refused with IllegalArgumentException.
            PathMatchers.extension("tar.gz");
            throw new AssertionError("a nested extension is refused");
        } catch (IllegalArgumentException expected) {
            // "nested extension"
        }
    }

    @Test
    public void combinationsFollowTheirLaws() {
        PathFilter java = PathMatchers.extension("java");
        PathFilter deep = PathMatchers.hasDepth(2);
        // hasDepth(2) accepts the absolute "/a/B.java" but refuses the relative "a/B.java", which
        // has the same two names.
        assertTrue(java.and(deep).matches(Paths.get("/a/B.java")));
        assertFalse(java.and(deep).matches(Paths.get("a/B.java")));
        assertTrue(java.or(deep).matches(Paths.get("/a/b/c/D.java")));
        // "/a/b" matches hasDepth(2), so the negated or is false.
        assertFalse(java.or(deep).negate().matches(Paths.get("/a/b")));
        // Negating twice returns the very filter, and all and none act as identities that hand
        // back the other operand itself.
        assertSame(java, java.negate().negate());
        assertSame(java, PathMatchers.all().and(java));
        // Negating all gives the none instance itself, not a new filter.
        assertSame(PathMatchers.none(), PathMatchers.all().negate());
        assertSame(java, PathMatchers.none().or(java));
        // startsWith compares whole name elements, so "/fo" is not a prefix of "/foo/bar".
        assertTrue(PathMatchers.startsWith(Paths.get("/foo")).matches(Paths.get("/foo/bar")));
        assertFalse(PathMatchers.startsWith(Paths.get("/fo")).matches(Paths.get("/foo/bar")));
        // Filters built from equal arguments are equal, so combinations compare by value.
        assertEquals(PathMatchers.extension("java").and(deep), java.and(PathMatchers.hasDepth(2)));
    }

    @Test
    public void sizeBoundsPassDirectoriesAndHiddenReadsTheName() throws IOException {
        Path small = file("small.bin", 99);
        Path hundred = file(".hundred.bin", 100);
        // maxSize excludes its bound: 99 bytes pass and 100 do not, while minSize includes it.
        assertTrue(PathMatchers.maxSize(100).matches(small));
        assertFalse(PathMatchers.maxSize(100).matches(hundred));
        assertTrue(PathMatchers.minSize(100).matches(hundred));
        assertFalse(PathMatchers.minSize(100).matches(small));
        // The folder passes minSize(100) although it is a directory.
        assertTrue(PathMatchers.minSize(100).matches(folder.getRoot().toPath()));
        assertTrue(PathMatchers.directories().matches(folder.getRoot().toPath()));
        assertFalse(PathMatchers.directories().matches(small));
        // A name starting with a dot counts as hidden.
        assertTrue(PathMatchers.hidden().matches(hundred));
        assertFalse(PathMatchers.hidden().matches(small));
    }

    @Test
    public void nestedDepthLimitsLetUnnestedPathsThroughUnlessZero() {
        Path path = Paths.get("/a/b.txt");
        // A path that is not nested passes a nested-depth limit of 1 but fails a limit of 0.
        assertTrue(PathMatchers.limitNestedDepth(PathMatchers.all(), 1).matches(path));
        assertFalse(PathMatchers.limitNestedDepth(PathMatchers.all(), 0).matches(path));
        assertTrue(PathMatchers.limitDuplicateContainerDepth(PathMatchers.all(), 1).matches(path));
        // The limit wraps the inner filter, so a path the inner filter rejects stays rejected
        // whatever the limit.
        assertFalse(PathMatchers.limitDuplicateContainerDepth(PathMatchers.extension("java"), 5).matches(path));
        // A duplicate-container limit around a nested-depth limit merges with it into one filter
        // whose toString shows both numbers.
        assertEquals("NestedDepth(2, 3)", PathMatchers.limitDuplicateContainerDepth(
                PathMatchers.limitNestedDepth(PathMatchers.all(), 2), 3).toString());
    }
}
