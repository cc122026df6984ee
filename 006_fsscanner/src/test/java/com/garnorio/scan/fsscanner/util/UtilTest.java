package com.garnorio.scan.fsscanner.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.hash.Hashing;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Path file(byte[] content) throws IOException {
        return Files.write(folder.newFile().toPath(), content);
    }

    @Test
    public void cleanSha1LeavesOutWhitespaceOnBothPaths() throws IOException {
        String text = "a b\tc\r\nd";
        String expected = Hashing.sha1().hashString("abcd", StandardCharsets.UTF_8).toString();
        assertEquals(expected, HashUtil.sha1WhiteSpaceRemoved(file(text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));

        // not UTF-8, so the fast path fails and the byte stream is hashed
        byte[] latin1 = "caf\u00e9 au\nlait".getBytes(StandardCharsets.ISO_8859_1);
        byte[] stripped = "caf\u00e9aulait".getBytes(StandardCharsets.ISO_8859_1);
        assertEquals(Hashing.sha1().hashBytes(stripped).toString(), HashUtil.sha1WhiteSpaceRemoved(file(latin1), StandardCharsets.UTF_8));
    }

    @Test
    public void cleanerSha1HashesThePrintableAsciiAsItsStreamDoes() throws IOException {
        byte[] content = "x = 1;\u0000\n\u00ff y".getBytes(StandardCharsets.ISO_8859_1);
        Path path = file(content);
        String streamed = Hashing.sha1().hashBytes(ByteStreams.toByteArray(
                new CleanAsciiInputStream(Files.newInputStream(path)))).toString();
        assertEquals(Hashing.sha1().hashString("x=1;y", StandardCharsets.US_ASCII).toString(), streamed);
        assertEquals(streamed, HashUtil.sha1CleanAscii(path));
    }

    @Test
    public void archivesAreKnownByNameAndGetTheirScheme() {
        assertTrue(ArchivesUtil.isArchive("/a/b.TAR.GZ"));
        assertTrue(ArchivesUtil.isArchive(Paths.get("x.rpm")));
        assertFalse(ArchivesUtil.isArchive("/a/b.z"));
        assertFalse(ArchivesUtil.isArchive((String) null));
        assertEquals("zip:", ArchivesUtil.getArchiveSchema("x.ZIP"));
        assertEquals("bdjar:", ArchivesUtil.getArchiveSchema("app.war"));
        assertEquals("rpm:", ArchivesUtil.getArchiveSchema("p.rpm"));
        assertEquals("tar:", ArchivesUtil.getArchiveSchema("p.tgz"));
    }

    @Test
    public void byteOrderMarkIsReadFromTheHead() throws IOException {
        assertEquals(ByteOrderMarkUtil.BOM.UTF_8, ByteOrderMarkUtil.getBom(file(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'a' })));
        assertEquals(ByteOrderMarkUtil.BOM.UTF_32_LE, ByteOrderMarkUtil.getBom(file(new byte[] { (byte) 0xFF, (byte) 0xFE, 0, 0 })));
        assertEquals(ByteOrderMarkUtil.BOM.UTF_16_LE, ByteOrderMarkUtil.getBom(file(new byte[] { (byte) 0xFF, (byte) 0xFE, 'a' })));
        assertEquals(ByteOrderMarkUtil.BOM.NONE, ByteOrderMarkUtil.getBom(file(new byte[0])));
        assertEquals(3, ByteOrderMarkUtil.getSkipCount(ByteOrderMarkUtil.BOM.UTF_8));
    }
}
