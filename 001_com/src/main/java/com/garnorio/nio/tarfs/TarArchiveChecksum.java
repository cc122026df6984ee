package com.garnorio.nio.tarfs;

import org.apache.commons.compress.archivers.tar.TarConstants;
import org.apache.commons.compress.archivers.tar.TarUtils;

/**
 * The header checksum test of the first 512-byte block of a TAR archive.
 */
final class TarArchiveChecksum {

    private TarArchiveChecksum() {
    }

    /**
     * True when the first {@code length} bytes hold a whole header block whose checksum is right.
     */
    static boolean matches(byte[] signature, int length) {
        // The length is tested first, so a short read whose array tail was never filled cannot
        // pass the checksum.
        return length >= TarConstants.DEFAULT_RCDSIZE && TarUtils.verifyCheckSum(signature);
    }
}
