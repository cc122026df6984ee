/*
 * Builds small TAR, compressed TAR, ZIP, jar and RPM archives in a temporary folder, opens them
 * through MoreFileSystems by URI or by path, and checks that listing and reading every entry gives
 * the expected map from name to content. Further cases cover a corrupt compressed TAR, ZIP
 * archives nested inside others and judged by nesting and duplicate-container depth limits,
 * single-pass stream listing, and picking the provider by content rather than by file name.
 */
package com.garnorio.nio.spi.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garnorio.nio.file.MoreFileSystems;
import com.garnorio.nio.file.MorePaths;
import com.garnorio.nio.file.PathMatchers;
import com.garnorio.nio.file.attribute.Compressor;
import com.garnorio.nio.rpmfs.RpmFileSystem;
import com.garnorio.nio.zipfs.ZipFileSystem;
import com.garnorio.scan.core.nio.file.PathMatcherDirectoryStreamFilter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.ProviderNotFoundException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.zip.ZipEntry;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArchiveFileSystemsTest {

    /**
     * Empty options map, passed to every newFileSystem call.
     */
    private static final Map<String, ?> ENV = ImmutableMap.of();

    /**
     * Passed to zip() when no entries beyond the standard three are wanted.
     */
    private static final Map<String, byte[]> NO_MORE_ENTRIES = ImmutableMap.of();

    /** Large enough that reading it goes through a temporary file. */
    private static final String BIG = Strings.repeat("bravo ", 3000);

    /**
     * Expected listing of every archive: keys are absolute entry paths, and directories end in "/"
     * and map to "<dir>", just as read() records them.
     */
    private static final Map<String, String> CONTENT = ImmutableMap.of("/dir/", "<dir>", "/dir/a.txt", "alpha", "/b.txt", BIG);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The URI of an archive as the scanner builds it: its path without the leading "/". */
    private static URI uri(String scheme, Path archive) {
        // For /tmp/f/a.zip and scheme zip this gives zip:tmp/f/a.zip!/; a nested URI appends an
        // entry name and another !/ to it.
        return URI.create(scheme + ":" + archive.toString().substring(1) + "!/");
    }

    /**
     * Walks a directory depth first, recording directories as "<dir>" and files as UTF-8 text
     * keyed by path string. The assertNull calls fail if any path is listed twice, and the size
     * check ties Files.size to the bytes actually read.
     */
    private static SortedMap<String, String> read(Path directory) throws IOException {
        SortedMap<String, String> result = Maps.newTreeMap();
        try (DirectoryStream<Path> children = Files.newDirectoryStream(directory)) {
            for (Path child : children) {
                if (Files.isDirectory(child)) {
                    assertNull(child + " twice", result.put(child.toString(), "<dir>"));
                    result.putAll(read(child));
                } else {
                    assertEquals(Files.size(child), Files.readAllBytes(child).length);
                    assertNull(child + " twice", result.put(child.toString(), new String(Files.readAllBytes(child), StandardCharsets.UTF_8)));
                }
            }
        }
        return result;
    }

    private static SortedMap<String, String> read(FileSystem fileSystem) throws IOException {
        // These archive file systems are read through their first root.
        return read(fileSystem.getRootDirectories().iterator().next());
    }

    /**
     * A null compressor writes a plain tar. Resources close in reverse order, so the tar trailer
     * is written before the compressor and the file are finished.
     */
    private Path tar(String name, String compressor) throws Exception {
        Path path = folder.getRoot().toPath().resolve(name);
        try (OutputStream file = Files.newOutputStream(path);
                OutputStream out = compressor == null ? file
                        : new CompressorStreamFactory().createCompressorOutputStream(compressor, file);
                TarArchiveOutputStream tar = new TarArchiveOutputStream(out)) {
            // The directory entry gets a header of its own, matching the "/dir/" key in CONTENT.
            tar.putArchiveEntry(new TarArchiveEntry("dir/"));
            tar.closeArchiveEntry();
            for (String entry : new String[] { "dir/a.txt", "b.txt" }) {
                byte[] bytes = CONTENT.get("/" + entry).getBytes(StandardCharsets.UTF_8);
                TarArchiveEntry tarEntry = new TarArchiveEntry(entry);
                tarEntry.setSize(bytes.length);
                tar.putArchiveEntry(tarEntry);
                tar.write(bytes);
                tar.closeArchiveEntry();
            }
        }
        return path;
    }

    private Path zip(String name, Map<String, byte[]> more) throws IOException {
        Path path = folder.getRoot().toPath().resolve(name);
        try (ZipArchiveOutputStream zip = new ZipArchiveOutputStream(path.toFile())) {
            zip.putArchiveEntry(new ZipArchiveEntry("dir/"));
            zip.closeArchiveEntry();
            // dir/a.txt is stored uncompressed, while the other entries keep the output stream's
            // default method, deflate, so both read paths are exercised.
            ZipArchiveEntry stored = new ZipArchiveEntry("dir/a.txt");
            stored.setMethod(ZipEntry.STORED);
            zip.putArchiveEntry(stored);
            zip.write("alpha".getBytes(StandardCharsets.UTF_8));
            zip.closeArchiveEntry();
            zip.putArchiveEntry(new ZipArchiveEntry("b.txt"));
            zip.write(BIG.getBytes(StandardCharsets.UTF_8));
            zip.closeArchiveEntry();
            // Extra entries follow the three standard ones, in the map's order.
            for (Map.Entry<String, byte[]> entry : more.entrySet()) {
                zip.putArchiveEntry(new ZipArchiveEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeArchiveEntry();
            }
        }
        return path;
    }

    private void assertTar(String name, String compressor, Compressor compression) throws Exception {
        try (FileSystem fileSystem = MoreFileSystems.newFileSystem(uri("tar", tar(name, compressor)), ENV)) {
            assertEquals(CONTENT, read(fileSystem));
            // The file store reports which compressor wrapped the tar.
            assertEquals(compression, fileSystem.getFileStores().iterator().next().getAttribute("tar:compression"));
        }
    }

    @Test
    public void tar() throws Exception {
        assertTar("plain.tar", null, Compressor.NONE);
    }

    @Test
    public void tarGz() throws Exception {
        assertTar("a.tar.gz", CompressorStreamFactory.GZIP, Compressor.GZIP);
    }

    @Test
    public void tarBz2() throws Exception {
        assertTar("a.tbz2", CompressorStreamFactory.BZIP2, Compressor.BZIP2);
    }

    @Test
    public void tarXz() throws Exception {
        assertTar("a.txz", CompressorStreamFactory.XZ, Compressor.XZ);
    }

    @Test
    public void tarLzma() throws Exception {
        assertTar("a.tar.lzma", CompressorStreamFactory.LZMA, Compressor.LZMA);
    }

    @Test
    public void largeTarWhoseDecompressionFailsIsNotReadFromAPartialCopy() throws Exception {
        Path path = folder.getRoot().toPath().resolve("large.txz");
        // 450 KiB of random noise hardly compresses and is past the 400 KiB mark at which
        // Compressors.isExpensive counts XZ as expensive; seed 1 keeps the data the same on every
        // run.
        byte[] noise = new byte[450 * 1024];
        new Random(1).nextBytes(noise);
        try (OutputStream out = new CompressorStreamFactory().createCompressorOutputStream(CompressorStreamFactory.XZ,
                Files.newOutputStream(path)); TarArchiveOutputStream tar = new TarArchiveOutputStream(out)) {
            TarArchiveEntry entry = new TarArchiveEntry("noise.bin");
            entry.setSize(noise.length);
            tar.putArchiveEntry(entry);
            tar.write(noise);
            tar.closeArchiveEntry();
        }
        // all the data decompresses, then the stream's footer is found corrupt
        byte[] bytes = Files.readAllBytes(path);
        bytes[bytes.length - 1] ^= 0xFF;
        Files.write(path, bytes);
        try (FileSystem fileSystem = MoreFileSystems.newFileSystem(uri("tar", path), ENV)) {
            for (int attempt = 1; attempt <= 2; attempt++) {
                try {
                    read(fileSystem);
                    // Reaching this line means the listing completed despite the corrupt footer.
                    throw new AssertionError("a corrupt archive should not be listed, attempt " + attempt);
                } catch (DirectoryIteratorException expected) {
                    // each listing decompresses again and fails again
                }
            }
        }
    }

    @Test
    public void zipWithStoredAndDeflatedEntries() throws Exception {
        try (FileSystem fileSystem = MoreFileSystems.newFileSystem(uri("zip", zip("a.zip", NO_MORE_ENTRIES)), ENV)) {
            assertEquals(CONTENT, read(fileSystem));
            // Path matchers accept both glob and regex syntax; the regex has to match the whole
            // path string /b.txt.
            assertTrue(fileSystem.getPathMatcher("glob:/dir/*.txt").matches(fileSystem.getPath("/dir/a.txt")));
            assertTrue(fileSystem.getPathMatcher("regex:.*b\\.txt").matches(fileSystem.getPath("/b.txt")));
        }
    }

    @Test
    public void jarOpensAsBdjar() throws Exception {
        // The same ZIP bytes, under a .jar name, open through the bdjar scheme.
        try (FileSystem fileSystem = MoreFileSystems.newFileSystem(uri("bdjar", zip("a.jar", NO_MORE_ENTRIES)), ENV)) {
            assertEquals(CONTENT, read(fileSystem));
        }
    }

    @Test
    public void rpmPayload() throws Exception {
        Path rpm = folder.getRoot().toPath().resolve("scantest-1.0-1.noarch.rpm");
        // The sample RPM comes from the test classpath and is copied to a real file so it can be
        // opened by URI.
        try (InputStream in = getClass().getResourceAsStream("/scantest-1.0-1.noarch.rpm")) {
            Files.copy(in, rpm);
        }
        // Kept outside the try so the file system can be checked as closed once try-with-resources
        // has ended.
        FileSystem rpmSystem;
        try (FileSystem fileSystem = MoreFileSystems.newFileSystem(uri("rpm", rpm), ENV)) {
            rpmSystem = fileSystem;
            assertTrue(fileSystem.isOpen());
            // stored names begin with "./"; the directory "docs" has an entry of its own, without a "/"
            SortedMap<String, String> expected = Maps.newTreeMap();
            for (String directory : new String[] { "/./", "/./usr/", "/./usr/share/", "/./usr/share/scantest/", "/./usr/share/scantest/docs/" }) {
                expected.put(directory, "<dir>");
            }
            expected.put("/./usr/share/scantest/docs/readme.txt", "read me\n");
            expected.put("/./usr/share/scantest/hello.txt", "hello from inside an rpm\n");
            assertEquals(expected, read(fileSystem));
            // "share" has no entry of its own; the filter is asked about it, not about the files below it
            List<String> listed = Lists.newArrayList();
            try (DirectoryStream<Path> children = Files.newDirectoryStream(fileSystem.getPath("/./usr/"),
                    child -> child.getFileName().toString().startsWith("share"))) {
                for (Path child : children) {
                    listed.add(child.toString());
                }
            }
            // Though it has no entry of its own, share is listed as a directory path ending in
            // "/".
            assertEquals(Arrays.asList("/./usr/share/"), listed);
        }
        assertFalse(rpmSystem.isOpen());
    }

    @Test
    public void nestedJarOpensByItsUriAndCountsAsNested() throws Exception {
        // b.jar is built on disk, and its bytes become the entry lib/b.jar of outer.zip.
        Path jar = zip("b.jar", ImmutableMap.of("META-INF/x.txt", "inner".getBytes(StandardCharsets.UTF_8)));
        Path outer = zip("outer.zip", ImmutableMap.of("lib/b.jar", Files.readAllBytes(jar)));
        // The jar's URI nests the outer ZIP's URI: bdjar: followed by zip:<outer path without
        // leading slash>!/, then lib/b.jar!/.
        try (FileSystem outerSystem = MoreFileSystems.newFileSystem(uri("zip", outer), ENV);
                FileSystem jarSystem = MoreFileSystems.newFileSystem(
                        URI.create("bdjar:" + uri("zip", outer) + "lib/b.jar!/"), ENV)) {
            Path entry = jarSystem.getPath("/META-INF/x.txt");
            assertEquals("inner", new String(Files.readAllBytes(entry), StandardCharsets.UTF_8));
            // A nested entry's URI resolves back to an equal path, and its container is the jar's
            // own path in the outer file system.
            assertEquals(entry, MorePaths.get(entry.toUri()));
            assertEquals(outerSystem.getPath("/lib/b.jar"), MorePaths.containerPath(entry).get());

            // The jar's entry sits one nesting level deeper than lib/b.jar: a limit of 2 rejects
            // it but admits lib/b.jar, and a limit of 3 admits both.
            assertFalse(PathMatchers.limitNestedDepth(PathMatchers.all(), 2).matches(entry));
            assertTrue(PathMatchers.limitNestedDepth(PathMatchers.all(), 3).matches(entry));
            assertTrue(PathMatchers.limitNestedDepth(PathMatchers.all(), 2).matches(outerSystem.getPath("/lib/b.jar")));
        }
    }

    @Test
    public void archiveHoldingItsOwnPathIsADuplicateContainer() throws Exception {
        Path inner = zip("inner.zip", NO_MORE_ENTRIES);
        Path outer = folder.getRoot().toPath().resolve("a.zip");
        // tmp.zip holds the inner ZIP under an entry named after a.zip's own path without its
        // leading slash; moving it to a.zip makes the archive contain an entry whose name is its
        // own path.
        Files.move(zip("tmp.zip", ImmutableMap.of(outer.toString().substring(1), Files.readAllBytes(inner))), outer);
        // The inner URI follows the nested pattern: zip:, then the outer URI, then that entry
        // name, then !/.
        try (FileSystem outerSystem = MoreFileSystems.newFileSystem(uri("zip", outer), ENV);
                FileSystem innerSystem = MoreFileSystems.newFileSystem(URI.create("zip:" + uri("zip", outer)
                        + outer.toString().substring(1) + "!/"), ENV)) {
            Path entry = innerSystem.getPath("/b.txt");
            // Opening the archive inside itself counts as a duplicate container: a limit of 2
            // rejects /b.txt of the inner system, and a limit of 3 admits it.
            assertFalse(PathMatchers.limitDuplicateContainerDepth(PathMatchers.all(), 2).matches(entry));
            assertTrue(PathMatchers.limitDuplicateContainerDepth(PathMatchers.all(), 3).matches(entry));
        }
    }

    @Test
    public void streamMatcherListsTheTarInOnePass() throws Exception {
        // Opened by path rather than by URI, with the stream: matcher as the listing filter. Each
        // entry is opened inside the loop while the listing stands on it, not after the listing
        // ends.
        try (FileSystem fileSystem = MoreFileSystems.newFileSystem(tar("one.tgz", CompressorStreamFactory.GZIP), ENV);
                DirectoryStream<Path> entries = Files.newDirectoryStream(fileSystem.getPath("/"),
                        new PathMatcherDirectoryStreamFilter<>(fileSystem.getPathMatcher("stream:*")))) {
            Map<String, String> result = Maps.newTreeMap();
            for (Path entry : entries) {
                try (InputStream in = Files.newInputStream(entry)) {
                    // Stream-listed paths print without the leading slash, hence the prefix that
                    // lets them compare with CONTENT; directories are opened too but recorded as
                    // "<dir>".
                    result.put("/" + entry, Files.isDirectory(entry) ? "<dir>" : new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8));
                }
            }
            assertEquals(CONTENT, result);
        }
    }

    @Test
    public void pathsAreTriedByEachProviderInTurn() throws Exception {
        // A ZIP named .tar still opens as a ZipFileSystem, so the archive's bytes, not its name,
        // pick the provider.
        try (FileSystem zip = MoreFileSystems.newFileSystem(zip("not-a-tar.tar", NO_MORE_ENTRIES), ENV)) {
            assertTrue(zip instanceof ZipFileSystem);
        }
        Path rpm = folder.getRoot().toPath().resolve("x.bin");
        try (InputStream in = getClass().getResourceAsStream("/scantest-1.0-1.noarch.rpm")) {
            Files.copy(in, rpm);
        }
        // An RPM under a .bin name is recognised in the same way.
        try (FileSystem fileSystem = MoreFileSystems.newFileSystem(rpm, ENV)) {
            assertTrue(fileSystem instanceof RpmFileSystem);
        }
        try {
            // A plain text file matches no provider, so newFileSystem throws
            // ProviderNotFoundException.
            MoreFileSystems.newFileSystem(folder.newFile("plain.txt").toPath(), ENV);
            throw new AssertionError("no provider should take a plain file");
        } catch (ProviderNotFoundException expected) {
            // each provider said no
        }
    }
}
