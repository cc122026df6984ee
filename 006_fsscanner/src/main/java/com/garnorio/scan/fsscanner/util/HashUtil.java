package com.garnorio.scan.fsscanner.util;

import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteStreams;
import com.google.common.io.InputSupplier;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.spi.FileSystemProvider;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for hash functions used in this module on the file system.
 */
public final class HashUtil {
    private final static Logger logger = LoggerFactory.getLogger(HashUtil.class);

    private HashUtil() {
        // no constructor for a util
    }

    /**
     * @param fullFileName
     *            The file name, may be null.
     * @return The MD5 hash or null if the file name is null.
     * @throws IOException
     *             if an I/O error occurred reading from the input stream
     */
    public static String md5(final String fullFileName) throws IOException {
        if (fullFileName == null) {
            return null;
        }

        final Path path = FileSystems.getDefault().getPath(fullFileName);
        return md5(path);
    }

    /**
     * @param fullFileName
     *            The file name, may be null.
     * @return The SHA1 hash or null if the file name is null.
     * @throws IOException
     *             if an I/O error occurred reading from the input stream
     */
    public static String sha1(final String fullFileName) throws IOException {
        if (fullFileName == null) {
            return null;
        }

        final Path path = FileSystems.getDefault().getPath(fullFileName);
        return sha1(path);
    }

    /**
     * @param fullFileName
     *            The file name, may be null.
     * @param cs The character set to use when reading.
     * @return The SHA1 hash of the content without whitespace or null if the file name is null.
     * @throws IOException
     *             if an I/O error occurred reading from the input stream
     */
    public static String sha1WhiteSpaceRemoved(final String fullFileName, Charset cs) throws IOException {
        if (fullFileName == null) {
            return null;
        }

        final Path path = FileSystems.getDefault().getPath(fullFileName);
        return sha1WhiteSpaceRemoved(path, cs);
    }

    /**
     * @param path The OS path.
     * @return The MD5 hash.
     * @throws IOException
     *             if an I/O error occurred reading from the input stream
     */
    public static String md5(final Path path) throws IOException {
        return hash(path, Hashing.md5());
    }

    /**
     * @param path The OS path.
     * @return The SHA1 hash.
     * @throws IOException
     *             if an I/O error occurred reading from the input stream
     */
    public static String sha1(final Path path) throws IOException {
        return hash(path, Hashing.sha1());
    }

    /**
     * @param path The OS path.
     * @param cs The character set 
     * @return The SHA1 hash of the content without whitespace.
     * @throws IOException
     *             if an I/O error occurred reading from the input stream
     */
    public static String sha1WhiteSpaceRemoved(final Path path, final Charset cs) throws IOException {
        return hashWhiteSpaceRemoved(path, Hashing.sha1(), cs);
    }

    /**
     * @param fullFileName
     *            The file name, may be null.
     * @return The SHA1 hash or null if the file name is null.
     * @throws IOException
     *             if an I/O error occurred reading from the input stream
     */
    public static String sha1CleanAscii(final String fullFileName) throws IOException {
        if (fullFileName == null) {
            return null;
        }

        final Path path = FileSystems.getDefault().getPath(fullFileName);
        return sha1CleanAscii(path);
    }

    /**
     * @param path The OS path.
     * @return The SHA1 hash of the printable ASCII content.
     * @throws IOException
     *             if an I/O error occurred reading from the input stream
     */
    public static String sha1CleanAscii(final Path path) throws IOException {
        return hashCleanAscii(path, Hashing.sha1());
    }

    private static String hash(final Path path, HashFunction hashFunction) throws IOException {
        if (path == null) {
            return null;
        }

        // The supplier opens a new stream each time ByteStreams asks for input.
        HashCode hash = ByteStreams.hash(new InputSupplier<InputStream>() {
            @Override
            public InputStream getInput() throws IOException {
                final FileSystemProvider fsp = path.getFileSystem().provider();
                return fsp.newInputStream(path, StandardOpenOption.READ);
            }
        }, hashFunction);

        return hash.toString();
    }

    /**
     * This is the 'slow' way to hash files of this type but it will work.
     * 
     * @param path The file to hash.
     * @param hashFunction The function used for the hash.
     * @return The hash of the content without whitespace, or null if the path is null.
     * @throws IOException
     */
    private static String hashWhiteSpaceRemovedSlow(final Path path, HashFunction hashFunction) throws IOException {
        // Fallback used when reading lines with the charset fails; whitespace is filtered from raw
        // bytes, not decoded characters.
        if (path == null) {
            return null;
        }

        HashCode hash = ByteStreams.hash(new InputSupplier<InputStream>() {
            @Override
            public InputStream getInput() throws IOException {
                final FileSystemProvider fsp = path.getFileSystem().provider();
                return new WhiteSpaceFilteredInputStream(fsp.newInputStream(path, StandardOpenOption.READ));
            }
        }, hashFunction);
        return hash.toString();
    }

    /**
     * @param path The file to hash.
     * @param hashFunction The function used for the hash.
     * @param cs The character set to use when reading.
     * @return The hash of the content without whitespace, or null if the path is null.
     * @throws IOException
     */
    public static String hashWhiteSpaceRemoved(final Path path, final HashFunction hashFunction, final Charset cs) throws IOException {
        // Any failure, including a malformed-charset error, falls back to the byte-stream way
        // below.
        try {

            if (path == null) {
                return null;
            }
            StringBuilder strToHashBlder = new StringBuilder();
            // Line terminators are dropped by readAllLines and the rest of the whitespace by
            // removeWhiteSpace, so "a b\nc" hashes as "abc".
            for (String line : Files.readAllLines(path, cs)) {
                removeWhiteSpace(strToHashBlder, line);
            }
            // The stripped text is re-encoded as UTF-8 whatever the read charset was.
            return hashFunction.hashString(strToHashBlder, Charset.forName("UTF-8")).toString();
        } catch (Exception e) {
            // Only used for the log message; if the file cannot be read this throws and the slow
            // path is never tried.
            ByteOrderMarkUtil.BOM thisBom = ByteOrderMarkUtil.getBom(path);
            logger.debug("The file: {} uses: {} and caused the exception: {} - {} doing it the slow way.",
                    new Object[] {path, thisBom, e.getMessage(), e.getCause()});
            return hashWhiteSpaceRemovedSlow(path, hashFunction);
        }
    }

    /**
     * @param path The file to hash.
     * @param hashFunction The function used for the hash.
     * @return The hash of the printable ASCII content, or null if the path is null.
     * @throws IOException
     */
    public static String hashCleanAscii(final Path path, final HashFunction hashFunction) throws IOException {
        try {
            if (path == null) {
                return null;
            }

            // Reads the whole file into memory; on failure the streamed slow path is used.
            byte[] bytes = Files.readAllBytes(path);

            byte[] filteredBytes = filterToCleanAscii(bytes);
            return hashFunction.hashBytes(filteredBytes).toString();
        } catch (Exception e) {
            ByteOrderMarkUtil.BOM thisBom = ByteOrderMarkUtil.getBom(path);
            logger.debug("The file: {} uses: {} and caused the exception: {} - {} doing it the slow way.",
                    new Object[] {path, thisBom, e.getMessage(), e.getCause()});
            return hashCleanAsciiSlow(path, hashFunction);
        }
    }

    /**
     * This is the 'slow' way to hash files of this type but it will work.
     * 
     * @param path The file to hash.
     * @param hashFunction The function used for the hash.
     * @return The hash of the printable ASCII content, or null if the path is null.
     * @throws IOException
     */
    private static String hashCleanAsciiSlow(final Path path, HashFunction hashFunction) throws IOException {
        if (path == null) {
            return null;
        }

        HashCode hash = ByteStreams.hash(new InputSupplier<InputStream>() {
            @Override
            public InputStream getInput() throws IOException {
                final FileSystemProvider fsp = path.getFileSystem().provider();
                return new CleanAsciiInputStream(fsp.newInputStream(path, StandardOpenOption.READ));
            }
        }, hashFunction);
        return hash.toString();
    }

    private static byte[] filterToCleanAscii(byte[] bytes) {
        byte[] filteredBytes = new byte[bytes.length];
        int j = 0;
        for (byte b : bytes) {
            // Signed bytes: 0x80 to 0xFF are negative and so are dropped like control bytes.
            if (b > 32 && b < 127) {
                filteredBytes[j] = b;
                j++;
            }
        }
        return Arrays.copyOfRange(filteredBytes, 0, j);
    }

    /**
     * Appends the characters of the line that are not whitespace.
     * 
     * @param strToHashBlder The builder to append to.
     * @param line The line to filter.
     */
    public static void removeWhiteSpace(StringBuilder strToHashBlder, String line) {
        for (int i = 0; i < line.length(); i++) {
            if (!Character.isWhitespace(line.charAt(i))) {
                strToHashBlder.append(line.charAt(i));
            }
        }
    }
}
