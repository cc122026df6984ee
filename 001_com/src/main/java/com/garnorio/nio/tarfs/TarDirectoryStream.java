package com.garnorio.nio.tarfs;

import com.garnorio.nio.file.PathMatchers;
import com.garnorio.scan.core.nio.file.spi.AbstractDirectoryStream;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterators;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;

/**
 * Directory stream over the entries of a TAR file.
 *
 * Closing the stream ends the iteration; no further entries are returned afterwards.
 *
 */
public class TarDirectoryStream extends AbstractDirectoryStream {

    private static final class TarArchiveEntryIterator extends AbstractIterator<Path> implements Closeable {

        private final TarFileStore store;

        private final Function<TarArchiveEntry, Path> toPath;

        private final Predicate<Path> predicate;

        private final int depth;

        private final Set<Path> filter;

        /**
         * Not final: it is filled lazily because reading entries can throw, and it is replaced on
         * close.
         */
        private Iterator<String> entryNames;

        private TarArchiveEntryIterator(TarPath directory, DirectoryStream.Filter<? super Path> filter) {
            store = directory.getFileStore();
            toPath = directory.toPath();
            depth = directory.getNameCount() + 1;
            predicate = PathMatchers.startsWith(directory).and(PathMatchers.from(filter));

            /*
             * Entries of one directory are not necessarily adjacent in the archive, so keep track of the directories
             * that have already been returned.
             */
            this.filter = new TreeSet<>();
        }

        @Override
        protected Path computeNext() {
            try {
                // Reading the entries is deferred to the first iteration, so building the stream
                // does no I/O.
                if (entryNames == null) {
                    entryNames = store.entryNames().iterator();
                }

                while (entryNames.hasNext()) {
                    // Names come from the store's key set, so each entry is expected to resolve.
                    Path path = toPath.apply(store.entry(entryNames.next()));
                    int nameCount = path.getNameCount();
                    if (predicate.apply(path)) {
                        /*
                         * An entry at this level is returned unless it is a directory that was already returned.
                         */
                        if (nameCount == depth && (!path.toString().endsWith("/") || filter.add(path.getFileName()))) {
                            return path;
                        } else if (nameCount > depth) {
                            /*
                             * This represents the case where we have a deeper entry below the current directory. We
                             * subpath it to get the path of the child directory containing it, and then return that if
                             * we haven't iterated over it already.
                             */
                            path = new TarPath((TarFileSystem) path.getFileSystem(), path.subpath(0, depth) + "/")
                                    .toAbsolutePath();
                            if (filter.add(path.getFileName())) {
                                return path;
                            }
                        }
                    }
                }
                return endOfData();
            } catch (IOException e) {
                // IOException is wrapped because Iterator methods cannot throw checked exceptions;
                // this is the exception type DirectoryStream callers expect.
                throw new DirectoryIteratorException(e);
            }
        }

        @Override
        public void close() throws IOException {
            // Swaps in an empty iterator so later hasNext calls report the end without reading the
            // store.
            entryNames = Iterators.emptyIterator();
            filter.clear();
        }
    }

    /**
     * Creates a newly constructed directory stream for the specified {@code directory} using the specified {@code
     * filter}.
     *
     * @param directory
     *            directory whose contents are to be filtered.
     * @param filter
     *            implementation of {@link DirectoryStream.Filter} used to filter the directory.
     */
    TarDirectoryStream(TarPath directory, DirectoryStream.Filter<? super Path> filter) {
        super(new TarArchiveEntryIterator(directory, filter));
    }
}
