/*
 * Builds a temporary project folder with plain files, nested zip archives, a gzipped tar and a
 * file that is not a zip, then has ClientScanGatherer read it into a ScanContainerView. The read
 * helper turns on SHA-1 and clean SHA-1 for each builder, and byPath keys nodes by archive URI and
 * path so tests can pick them out. Tests check the node tree with its ids, parents, types and
 * sizes, which files the whitelists and minimum size allow to be hashed, how unreadable archives
 * become scan problems while the walk goes on, and file dates.
 */
package com.garnorio.scan.fsscanner.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garnorio.scan.api.ClientSignatureType;
import com.garnorio.scan.api.NodeType;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.ScanNode;
import com.garnorio.scan.api.ScanProblem;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.hash.Hashing;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientScanGathererTest {

    /**
     * Fifty-six bytes stored as lib.so, readme.txt, the nested x.so and docs/readme.txt, so one
     * SHA-1 value is expected at each of them.
     */
    private static final String LIBRARY = Strings.repeat("library bytes ", 4);

    private static final String CODE = "int main() {\n    return 0; /* a comment that pads the file */\n}\n";

    private static final String SCRIPT = "var x = 1;\t// a script long enough to be hashed\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File root;

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String sha1(String text) {
        return Hashing.sha1().hashBytes(bytes(text)).toString();
    }

    /**
     * Writes a two-entry zip in memory; the result can itself be an entry, which is how inner.jar
     * gets nested in pack.zip.
     */
    private static byte[] zip(String name, byte[] content, String name2, byte[] content2) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content);
            zip.putNextEntry(new ZipEntry(name2));
            zip.write(content2);
        }
        return bytes.toByteArray();
    }

    private void write(String name, byte[] content) throws IOException {
        Files.write(root.toPath().resolve(name), content);
    }

    @Before
    public void makeFolder() throws IOException {
        root = folder.newFolder("project");
        write("lib.so", bytes(LIBRARY));
        write("tiny.so", bytes("short"));
        write("code.c", bytes(CODE));
        write("app.js", bytes(SCRIPT));
        write("readme.txt", bytes(LIBRARY));
        // pack.zip holds lib/inner.jar, a zip of x.so and y.txt, and docs/readme.txt, giving
        // archive nodes two levels deep.
        write("pack.zip", zip("lib/inner.jar", zip("x.so", bytes(LIBRARY), "y.txt", bytes("y")), "docs/readme.txt", bytes(LIBRARY)));
        // The name marks it as an archive, but the bytes cannot be opened as one.
        write("broken.zip", bytes("this is not a zip archive at all"));
        // Resources close in reverse order, so the tar is finished before the gzip stream is
        // closed.
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(root.toPath().resolve("t.tar.gz")));
                TarArchiveOutputStream tar = new TarArchiveOutputStream(out)) {
            TarArchiveEntry entry = new TarArchiveEntry("dir/a.c");
            // The tar stream needs the entry size before writing and checks the written bytes
            // against it.
            entry.setSize(bytes(CODE).length);
            tar.putArchiveEntry(entry);
            tar.write(bytes(CODE));
            tar.closeArchiveEntry();
        }
    }

    private ScanContainerView read(ClientScanGatherer.Builder builder) {
        // The root is passed as a file URI string; "SN#project" is the owner token.
        return builder.collectSha1(true).collectCleanSha1(true).build().read(root.toURI().toString(), "SN#project");
    }

    private static Map<String, ScanNode> byPath(ScanContainerView container) {
        Map<String, ScanNode> nodes = Maps.newTreeMap();
        for (ScanNode node : container.getScanNodeList()) {
            // an archive's "/" is recorded under the archive's name
            nodes.put(node.getArchiveUri() + "|" + ("/".equals(node.getName()) ? "/" : node.getPath()), node);
        }
        return nodes;
    }

    private static void assertNode(ScanNode node, Long parentId, NodeType type, String name, long size) {
        assertEquals(parentId, node.getParentId());
        assertEquals(type, node.getType());
        assertEquals(name, node.getName());
        assertEquals(size, node.getSize());
    }

    @Test
    public void walksFilesAndNestedArchivesIntoNodes() throws IOException {
        ScanContainerView container = read(ClientScanGatherer.getBuilder());
        Map<String, ScanNode> nodes = byPath(container);
        // Top-level nodes carry "file:" followed by the working directory's absolute path as their
        // archive URI, as these keys expect.
        String rootUri = "file:" + new File("").getAbsolutePath();

        ScanNode top = nodes.get(rootUri + "|/");
        // The walk's root gets id 0 and no parent.
        assertEquals(Long.valueOf(0), top.getId());
        assertNode(top, null, NodeType.DIRECTORY, "project", 0);
        ScanNode pack = nodes.get("pack.zip!/|pack.zip");
        assertNode(pack, top.getId(), NodeType.ARCHIVE, "pack.zip", Files.size(root.toPath().resolve("pack.zip")));
        ScanNode packRoot = nodes.get("pack.zip!/|/");
        assertNode(packRoot, pack.getId(), NodeType.DIRECTORY, "/", 0);
        // An archive's "/" node takes the archive's name as its path.
        assertEquals("pack.zip", packRoot.getPath());
        ScanNode lib = nodes.get("pack.zip!/|/lib/");
        ScanNode inner = nodes.get("pack.zip!/lib/inner.jar!/|/lib/inner.jar");
        // The size is taken from the node itself, so only parent, type and name are checked for
        // the inner archive.
        assertNode(inner, lib.getId(), NodeType.ARCHIVE, "inner.jar", inner.getSize());
        ScanNode innerRoot = nodes.get("pack.zip!/lib/inner.jar!/|/");
        assertNode(innerRoot, inner.getId(), NodeType.DIRECTORY, "/", 0);
        ScanNode nested = nodes.get("pack.zip!/lib/inner.jar!/|/x.so");
        assertNode(nested, innerRoot.getId(), NodeType.FILE, "x.so", LIBRARY.length());
        assertEquals(sha1(LIBRARY), nested.getSignatureHash(ClientSignatureType.FILE_SHA1));
        ScanNode tarred = nodes.get("t.tar.gz!/|/dir/a.c");
        assertNode(tarred, nodes.get("t.tar.gz!/|/dir/").getId(), NodeType.FILE, "a.c", CODE.length());
        // Clean SHA-1 is the SHA-1 of the text with all whitespace removed.
        assertEquals(sha1(CODE.replaceAll("\\s", "")), tarred.getSignatureHash(ClientSignatureType.FILE_CLEAN_SHA1));
        // Twenty nodes: the root and its eight files, eight in pack.zip ("/", lib/, inner.jar, its
        // "/", x.so, y.txt, docs/, readme.txt) and three in the tar ("/", dir/, a.c); broken.zip
        // adds no "/". The equal map size shows no two nodes share a key.
        assertEquals(20, container.getScanNodeList().size());
        assertEquals(20, nodes.size());
        assertNull(container.getScanProblem());
    }

    @Test
    public void defaultWhiteListsAndMinimumSizeChooseTheHashedFiles() {
        Map<String, ScanNode> nodes = byPath(read(ClientScanGatherer.getBuilder().collectCleanerSha1(true)));
        String rootUri = "file:" + new File("").getAbsolutePath() + "|";
        assertEquals(sha1(LIBRARY), nodes.get(rootUri + "lib.so").getSignatureHash(ClientSignatureType.FILE_SHA1));
        // "short" is too small to be hashed, and readme.txt is not on the default whitelist.
        assertNull(nodes.get(rootUri + "tiny.so").getSignatureHash(ClientSignatureType.FILE_SHA1));
        assertNull(nodes.get(rootUri + "readme.txt").getSignatureHash(ClientSignatureType.FILE_SHA1));
        assertEquals(sha1(CODE.replaceAll("\\s", "")), nodes.get(rootUri + "code.c").getSignatureHash(ClientSignatureType.FILE_CLEAN_SHA1));
        // code.c gets only the clean hash, while app.js gets the cleaner one.
        assertNull(nodes.get(rootUri + "code.c").getSignatureHash(ClientSignatureType.FILE_CLEANER_SHA1));
        assertEquals(sha1(SCRIPT.replaceAll("[\\s]", "")), nodes.get(rootUri + "app.js").getSignatureHash(ClientSignatureType.FILE_CLEANER_SHA1));
        // MD5 is off unless the builder asks for it, so the key is absent.
        assertFalse(nodes.get(rootUri + "lib.so").getSignatures().containsKey(ClientSignatureType.FILE_MD5));
    }

    @Test
    public void givenWhiteListReplacesTheDefault() {
        Map<String, ScanNode> nodes = byPath(read(ClientScanGatherer.getBuilder().collectMd5(true)
                .hashWhiteList(new String[] { "txt" })));
        String rootUri = "file:" + new File("").getAbsolutePath() + "|";
        assertEquals(sha1(LIBRARY), nodes.get(rootUri + "readme.txt").getSignatureHash(ClientSignatureType.FILE_SHA1));
        assertEquals(Hashing.md5().hashBytes(bytes(LIBRARY)).toString(),
                nodes.get(rootUri + "readme.txt").getSignatureHash(ClientSignatureType.FILE_MD5));
        // The given whitelist replaces the default, so lib.so loses its hash, and txt files inside
        // archives are hashed too.
        assertNull(nodes.get(rootUri + "lib.so").getSignatureHash(ClientSignatureType.FILE_SHA1));
        assertEquals(sha1(LIBRARY), nodes.get("pack.zip!/|/docs/readme.txt").getSignatureHash(ClientSignatureType.FILE_SHA1));
    }

    @Test
    public void brokenArchiveIsANodeProblemAndTheRestIsScanned() {
        ScanContainerView container = read(ClientScanGatherer.getBuilder());
        ScanNode broken = byPath(container).get("broken.zip!/|broken.zip");
        assertEquals(NodeType.ARCHIVE, broken.getType());
        assertEquals(1, container.getScanProblemList().size());
        ScanProblem problem = container.getScanProblemList().get(0);
        assertEquals(broken.getId(), problem.getScanNodeId());
        // Opening the bytes as a zip file system finds no provider, and that exception type is
        // recorded against the broken archive's own node id.
        assertEquals("java.nio.file.ProviderNotFoundException", problem.getProblem().getExceptionType());
        // The tar, read after the broken zip, is still walked.
        assertTrue(byPath(container).containsKey("t.tar.gz!/|/dir/a.c"));
    }

    @Test
    public void archivesWithoutAUriAreProblemsAndTheRestIsScanned() throws IOException {
        // "^" is not allowed in a URI, so neither archive gets a node; both are problems of the folder
        write("odd^1.zip", bytes("one"));
        write("odd^2.zip", bytes("two"));
        ScanContainerView container = read(ClientScanGatherer.getBuilder());
        // Three problems: broken.zip and the two odd names, while the node count stays at twenty.
        assertEquals(3, container.getScanProblemList().size());
        assertEquals(20, container.getScanNodeList().size());
    }

    @Test
    public void fileDatesComeFromTheFilesBelowTheRoot() throws IOException {
        Path lib = root.toPath().resolve("lib.so");
        Map<String, ScanNode> nodes = byPath(read(ClientScanGatherer.getBuilder().collectFileDates(true)));
        ScanNode node = nodes.get("file:" + new File("").getAbsolutePath() + "|lib.so");
        // The top-level date matches the file's own modification time in milliseconds; an entry
        // inside a zip only needs some date.
        assertEquals(Files.getLastModifiedTime(lib).toMillis(), node.getLastModifiedOn().getMillis());
        assertTrue(nodes.get("pack.zip!/|/docs/readme.txt").getLastModifiedOn() != null);
    }
}
