/*
 * Names the compression formats an archive or payload may use; NONE means uncompressed.
 */
package com.garnorio.nio.file.attribute;

public enum Compressor {
    NONE,
    GZIP,
    BZIP2,
    XZ,
    LZMA
}
