/*
 * Detects which Unicode byte order mark, if any, begins a file and says how many bytes that mark
 * takes. getBom opens the file through its own file system's provider, reads at most four leading
 * bytes and matches them against the known marks, longest first. The nested BOM class holds the
 * six possible results as shared constants. getSkipCount maps each of those constants to the
 * length of its mark, so a caller can pass getBom's result straight to it.
 */
package com.garnorio.scan.fsscanner.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.spi.FileSystemProvider;

import javax.management.RuntimeErrorException;

/**
 * Utilities for working with Byte Order Marks.
 */
public final class ByteOrderMarkUtil {
    /**
     * Hidden constructor for utility class.
     */
    private ByteOrderMarkUtil() {

    }

    /**
     * Provides the skip count for the given BOM.
     * 
     * @param bom
     *            <p>
     *            Cannot be null. Must be: BOM.NONE, BOM.UTF8, BOM.UTF16_BE, BOM.UTF16_LE, BOM.UTF32_BE, or BOM.UTF32_LE
     *            </p>
     * @return The skip count.
     */
    public static int getSkipCount(final BOM bom) {
        // BOM does not override equals, so these checks compare identity, and only the six
        // constants below can match; each count equals the length of that constant's byte array.
        if (BOM.NONE.equals(bom)) {
            return 0;
        } else if (BOM.UTF_16_BE.equals(bom) || BOM.UTF_16_LE.equals(bom)) {
            return 2;
        } else if (BOM.UTF_8.equals(bom)) {
            return 3;
        } else if (BOM.UTF_32_BE.equals(bom) || BOM.UTF_32_LE.equals(bom)) {
            return 4;
        }
        // With a private constructor no other BOM instance can exist, so this is reached only
        // through a null argument, which fails with a NullPointerException in toString before the
        // exception is built.
        throw new RuntimeErrorException(null, "Invalid Byte Order Mark: " + bom.toString());
    }

    /**
     * Determines the Byte Order Mark for the given file path.
     * 
     * @param path
     *            <p>
     *            Cannot be: null, inaccessible, or point to a directory.
     *            </p>
     * @return The Byte Order Mark.
     * @throws IOException
     *             if there is a problem accessing the file.
     */
    public static BOM getBom(final Path path) throws IOException {
        final FileSystemProvider fsp = path.getFileSystem().provider();

        // Going through the path's own provider lets the method read files on any file system, not
        // only the default one.
        try (InputStream inputStream = fsp.newInputStream(path, StandardOpenOption.READ);
                PushbackInputStream pbStream = new PushbackInputStream(inputStream, 4)) {
            final byte[] head = new byte[4];

            int bytesRead;
            bytesRead = pbStream.read(head);
            if (bytesRead > 0) {
                pbStream.unread(head, 0, bytesRead);
            }
            // On an empty file read returns -1, which goes straight to the default case and gives
            // NONE.
            switch (bytesRead) {
                case 4:
                    // The four-byte marks are tested first because the UTF-32 little-endian mark
                    // starts with the UTF-16 little-endian one. For example, FF FE 00 00 gives
                    // UTF_32_LE, while FF FE 41 00 fails both the four- and three-byte checks and
                    // falls through to UTF_16_LE.
                    if (head[0] == (byte) 0xFF && head[1] == (byte) 0xFE && head[2] == 0x00 && head[3] == 0x00) {
                        return BOM.UTF_32_LE;
                    } else if (head[0] == 0x00 && head[1] == 0x00 && head[2] == (byte) 0xFE
                            && head[3] == (byte) 0xFF) {
                        return BOM.UTF_32_BE;
                    }
                    // Fallthrough fine
                case 3:
                    if (head[0] == (byte) 0xEF && head[1] == (byte) 0xBB && head[2] == (byte) 0xBF) {
                        return BOM.UTF_8;
                    }
                    // Fallthrough fine
                case 2:
                    if (head[0] == (byte) 0xFF && head[1] == (byte) 0xFE) {
                        return BOM.UTF_16_LE;
                    } else if (head[0] == (byte) 0xFE && head[1] == (byte) 0xFF) {
                        return BOM.UTF_16_BE;
                    }
                    // Fallthrough fine
                default:
                    return BOM.NONE;
            }
        }
    }

    /**
     * A fixed set of constants with a private constructor; each pairs the raw mark bytes with a
     * readable name that toString returns.
     */
    public static final class BOM {
        public static final BOM NONE = new BOM(new byte[0], "NONE");
        public static final BOM UTF_8 = new BOM(new byte[] {
                (byte) 0xEF,
                (byte) 0xBB,
                (byte) 0xBF
        }, "UTF-8");
        public static final BOM UTF_16_LE = new BOM(new byte[] {
                (byte) 0xFF,
                (byte) 0xFE
        }, "UTF-16 "
                + "little-endian");
        public static final BOM UTF_16_BE = new BOM(new byte[] {
                (byte) 0xFE,
                (byte) 0xFF
        }, "UTF-16 big-endian");
        public static final BOM UTF_32_LE = new BOM(new byte[] {
                (byte) 0xFF,
                (byte) 0xFE,
                0x00,
                0x00
        }, "UTF-32 "
                + "little-endian");
        public static final BOM UTF_32_BE = new BOM(new byte[] {
                0x00,
                0x00,
                (byte) 0xFE,
                (byte) 0xFF
        }, "UTF-32 big-endian");

        private final byte[] bytes;
        private final String description;

        /**
         * These assertions are checked only when the JVM runs with assertions enabled.
         */
        private BOM(final byte[] bom, final String description) {
            assert bom != null : "invalid BOM: null is not allowed";
            assert description != null : "invalid description: null is not allowed";
            assert description.length() != 0 : "invalid description: empty string is not allowed";
            this.bytes = bom;
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }

        /**
         * Returns a copy each time, so a caller that changes the result cannot change the shared
         * constant.
         */
        public byte[] getBytes() {
            final int length = bytes.length;
            final byte[] result = new byte[length];

            // make a defensive copy
            System.arraycopy(bytes, 0, result, 0, length);

            return result;
        }
    }
}
