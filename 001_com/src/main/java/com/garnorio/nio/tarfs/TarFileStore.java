/*
 * Serves a TAR archive, optionally compressed, as a file store. Entry metadata is read once, on
 * first use, into an immutable map from entry name to entry, kept in archive order. Entry contents
 * are read by rescanning the archive from its start for each open. The input supplier chosen in
 * the constructor decides how every scan reads the file. When the compression is reported as
 * expensive, the archive is decompressed once to a temporary .tar file, which close() deletes.
 */
package com.garnorio.nio.tarfs;

import com.garnorio.nio.file.attribute.Compressor;
import com.garnorio.nio.file.attribute.TarFileAttributeView;
import com.garnorio.nio.file.attribute.TarFileStoreAttributeView;
import com.garnorio.nio.spi.archive.ArchiveFileStore;
import com.garnorio.scan.core.io.Compressors;
import com.garnorio.scan.core.nio.channels.MoreChannels;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.io.InputSupplier;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttributeView;
import java.nio.file.attribute.FileStoreAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.util.Map;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 * File store for for use with the POSIX TAR format.
 *
 */
public class TarFileStore extends ArchiveFileStore {

    /*
     * Read entries into memory if they are smaller (uncompressed) than 8k. Otherwise copy the entry stream to a
     * temporary file on disk.
     */
    private static final long ENTRY_IN_MEMORY_LIMIT = 8 * 1024;

    /**
     * Each getInput() call opens a fresh TAR stream over the file, with the decompressor chosen by
     * the store attributes. Block size, record size and encoding also come from those attributes.
     */
    private class TarArchiveInputSupplier implements InputSupplier<TarArchiveInputStream> {

        private final Path tarPath;

        protected TarArchiveInputSupplier(Path tarPath) {
            this.tarPath = tarPath;
        }

        protected Path path() {
            return tarPath;
        }

        @Override
        public TarArchiveInputStream getInput() throws IOException {
            return new TarArchiveInputStream(open(), attributes.blockSize(), attributes.recordSize(), attributes
                    .encoding().toString());
        }

        /**
         * getInput() parses whatever this returns. The override below returns already decompressed
         * bytes, so getInput() parses them without a second decompression.
         */
        protected InputStream open() throws IOException {
            return Compressors.createCompressorStream(attributes.compression(),
                    Files.newInputStream(tarPath, StandardOpenOption.READ));
        }
    }

    /**
     * The first open() inflates the whole archive into a temp file, and later opens read that
     * file. Repeated scans from readEntries() and open() therefore pay for decompression only
     * once.
     */
    private final class LargeCompressedTarArchiveInputSupplier extends TarArchiveInputSupplier implements Closeable {

        private Path decompressedTarPath;

        protected LargeCompressedTarArchiveInputSupplier(Path tarPath) {
            super(tarPath);
            // An uncompressed archive is refused with IllegalStateException, since there would be
            // nothing to cache.
            Preconditions.checkState(attributes.compression() != Compressor.NONE, "must be a compressed TAR file: "
                    + tarPath);
        }

        @Override
        protected InputStream open() throws IOException {
            // Locking on the supplier lets only one thread decompress; others wait and then reuse
            // the finished file.
            synchronized (this) {
                if (decompressedTarPath == null) {
                    // The path is assigned only after the copy finishes; if the copy fails, the
                    // partial file is deleted and the next open decompresses again.
                    Path decompressed = Files.createTempFile(path().getFileName().toString(), ".tar");
                    try (InputStream compressorStream = super.open()) {
                        Files.copy(compressorStream, decompressed, StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        Files.deleteIfExists(decompressed);
                        throw e;
                    }
                    decompressedTarPath = decompressed;
                }
                // Each caller gets its own stream on the shared file, so concurrent scans keep
                // separate read positions.
                return Files.newInputStream(decompressedTarPath, StandardOpenOption.READ);
            }
        }

        @Override
        public void close() throws IOException {
            // Stays null unless some open() finished a copy, in which case there is nothing to
            // delete.
            if (decompressedTarPath != null) {
                Files.deleteIfExists(decompressedTarPath);
            }
        }
    }

    private final TarFileStoreAttributeView attributes;

    private final InputSupplier<TarArchiveInputStream> tarFile;

    /**
     * Null until the first entry() or entryNames() call fills it; unguarded, so two first calls at
     * once may both scan.
     */
    private Map<String, TarArchiveEntry> entries;

    /**
     * Constructs an instance of this class.
     *
     * @param tarFile
     *            path to a TAR file
     * @param attributes
     *            attributes for this file store
     */
    TarFileStore(Path tarFile, TarFileStoreAttributeView attributes) {
        super(tarFile);
        this.attributes = Preconditions.checkNotNull(attributes);
        // Validates the configured compression against this store's type "tar" before any supplier
        // is built.
        Compressors.checkCompression(type(), attributes.compression());
        // The supplier is chosen once here, from the compression and the archive file, and every
        // later scan goes through it.
        if (Compressors.isExpensive(attributes.compression(), tarFile)) {
            this.tarFile = new LargeCompressedTarArchiveInputSupplier(tarFile);
        } else {
            this.tarFile = new TarArchiveInputSupplier(tarFile);
        }
    }

    protected InputSupplier<TarArchiveInputStream> tarFile() {
        return tarFile;
    }

    @Override
    public void close() throws IOException {
        // Only the caching supplier implements Closeable and owns a temp file to remove.
        if (tarFile instanceof Closeable) {
            ((Closeable) tarFile).close();
        }
    }

    @Override
    public String type() {
        return "tar";
    }

    @Override
    public boolean supportsFileAttributeView(Class<? extends FileAttributeView> type) {
        if (type.equals(TarFileAttributeView.class) || type.equals(PosixFileAttributeView.class)) {
            return true;
        }

        return super.supportsFileAttributeView(type);
    }

    @Override
    public boolean supportsFileAttributeView(String name) {
        if (Objects.equal(name, "tar") || Objects.equal(name, "posix")) {
            return true;
        }

        return super.supportsFileAttributeView(name);
    }

    @Override
    public <V extends FileStoreAttributeView> V getFileStoreAttributeView(Class<V> type) {
        if (type.equals(TarFileStoreAttributeView.class)) {
            return type.cast(attributes);
        }

        return super.getFileStoreAttributeView(type);
    }

    @Override
    public Object getAttribute(String attribute) throws IOException {
        // Store attributes use the "tar:" prefix; for example, "tar:blockSize" returns the
        // configured block size, and unknown names go to the superclass.
        switch (attribute) {
            case "tar:blockSize":
                return attributes.blockSize();
            case "tar:recordSize":
                return attributes.recordSize();
            case "tar:encoding":
                return attributes.encoding();
            case "tar:compression":
                return attributes.compression();
            default:
                return super.getAttribute(attribute);
        }
    }

    /**
     * Scans the whole archive with the given supplier into a LinkedHashMap, which keeps archive
     * order.
     */
    private void readEntries(InputSupplier<TarArchiveInputStream> tarFile) throws IOException {
        Map<String, TarArchiveEntry> mutableEntries = Maps.newLinkedHashMap();

        try (TarArchiveInputStream in = tarFile.getInput()) {
            for (TarArchiveEntry entry = in.getNextTarEntry(); entry != null; entry = in.getNextTarEntry()) {
                /*
                 * Global PAX headers are skipped; they are not listed as entries.
                 */
                if (!entry.isGlobalPaxHeader()) {
                    // When a name occurs twice, the later entry replaces the earlier value but
                    // keeps the first entry's position in iteration order.
                    mutableEntries.put(entry.getName(), entry);
                }
            }
        }

        // entries is assigned only after a complete scan, so a failed scan leaves it null and the
        // next call scans again.
        entries = ImmutableMap.copyOf(mutableEntries);
    }

    /**
     * Returns null when no entry has this name.
     */
    protected TarArchiveEntry entry(String name) throws IOException {
        if (entries == null) {
            readEntries(tarFile);
        }

        return entries.get(name);
    }

    protected Iterable<String> entryNames() throws IOException {
        if (entries == null) {
            readEntries(tarFile);
        }

        return entries.keySet();
    }

    /**
     * Walks the archive from its start until an entry equal to the requested one is found. That
     * entry's data is then copied out before the try block closes the stream.
     */
    protected SeekableByteChannel open(TarArchiveEntry path) throws IOException {
        try (TarArchiveInputStream in = tarFile.getInput()) {
            TarArchiveEntry entry = in.getNextTarEntry();
            while (entry != null && !entry.equals(path)) {
                entry = in.getNextTarEntry();
            }
            if (entry == null) {
                throw new FileNotFoundException();
            }

            return nextEntryContents(in);
        }
    }

    /**
     * The stream must sit at the start of an entry's data. in.available() is used as that entry's
     * count of unread bytes.
     */
    protected SeekableByteChannel nextEntryContents(TarArchiveInputStream in) throws IOException {
        // An entry with no bytes left, such as a directory or empty file, yields an empty channel
        // without touching the disk.
        if (in.available() == 0) {
            return MoreChannels.emptyByteChannel();
        }

        // Entries under 8192 bytes are buffered on the heap. For example, a 100-byte entry gets a
        // 100-byte buffer, which flip() rewinds so the channel reads from position 0.
        if (in.available() < ENTRY_IN_MEMORY_LIMIT) {
            ByteBuffer buffer = ByteBuffer.allocate(in.available());
            Channels.newChannel(in).read(buffer);
            buffer.flip();
            return MoreChannels.asChannel(buffer);
        } else {
            // Larger entries go to a temp file opened for reading and writing, and DELETE_ON_CLOSE
            // removes it when the returned channel is closed.
            FileChannel file = FileChannel.open(Files.createTempFile(getClass().getSimpleName(), ".tarentry"),
                    StandardOpenOption.WRITE, StandardOpenOption.READ, StandardOpenOption.DELETE_ON_CLOSE);
            ReadableByteChannel channel = Channels.newChannel(in);
            long position = 0;
            // Loops because transferFrom can move fewer bytes than requested; position tracks the
            // write offset. A failed copy closes the channel, which deletes the temp file.
            try {
                while (in.available() > 0) {
                    position += file.transferFrom(channel, position, in.available());
                }
            } catch (IOException e) {
                file.close();
                throw e;
            }
            return file;
        }
    }
}
