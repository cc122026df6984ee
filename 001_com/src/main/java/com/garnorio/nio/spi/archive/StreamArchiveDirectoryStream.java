package com.garnorio.nio.spi.archive;

import com.garnorio.nio.file.PathMatchers;
import com.garnorio.scan.core.nio.file.spi.AbstractDirectoryStream;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.AbstractIterator;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.compress.archivers.ArchiveEntry;

/**
 * Implementation of {@link java.nio.file.DirectoryStream} for use with a streaming archive formats.
 *
 * @param <E>
 *            The type of archive entry.
 *
 * @see StreamArchiveFileStore
 * @see StreamArchivePath
 *
 */
public class StreamArchiveDirectoryStream<E extends ArchiveEntry> extends AbstractDirectoryStream {

    /**
     * Implementation of {@link Iterator} for use with a streaming archive formats..
     *
     * @param <E>
     *            The type of archive entry.
     *
     * @see StreamArchiveFileStore
     * @see StreamArchivePath
     *
     */
    private static final class StreamArchiveEntryIterator<E extends ArchiveEntry> extends AbstractIterator<Path>
            implements Closeable {

        /**
         * Shared store whose entry names are walked once, in archive order.
         */
        private final StreamArchiveFileStore<E> store;

        private final Function<E, Path> toPath;

        private final Predicate<Path> predicate;

        /**
         * The caller's filter, tested on each path that would be returned, a child directory
         * included, not on the deeper entry it was found from.
         */
        private final Predicate<Path> accept;

        /**
         * Name count a direct child of the directory has; for a directory with two names, children
         * have three.
         */
        private final int depth;

        /**
         * Holds the file names of child directories already returned, so each is listed once. It
         * is compared by file name only, which is enough because every returned path lies under
         * the same directory.
         */
        private final Set<Path> filter;

        private final Iterator<String> entryNames;

        /**
         * The entry-name iterator is created here, so the store's entries must already be read
         * when the stream is built.
         */
        private StreamArchiveEntryIterator(StreamArchivePath<E> directory, DirectoryStream.Filter<? super Path> filter) {
            store = directory.getFileStore();
            toPath = directory.toPath();
            depth = directory.getNameCount() + 1;
            predicate = PathMatchers.startsWith(directory);
            accept = PathMatchers.from(filter);

            /*
             * Entries of one directory are not necessarily adjacent in the archive, so keep track of the directories
             * that have already been returned.
             */
            this.filter = new TreeSet<>();

            entryNames = store.entryNames().iterator();
        }

        @Override
        protected Path computeNext() {
            while (entryNames.hasNext()) {
                // Every name came from the store's own key set, so the entry lookup is expected to
                // be present here.
                Path path = toPath.apply(store.entry(entryNames.next()).orNull());
                int nameCount = path.getNameCount();
                if (predicate.apply(path)) {
                    /*
                     * An entry at this level is returned unless it is a directory that was already returned.
                     */
                    if (nameCount == depth && (!path.toString().endsWith("/") || filter.add(path.getFileName()))
                            && accept.apply(path)) {
                        return path;
                    } else if (nameCount > depth) {
                        /*
                         * This represents the case where we have a deeper entry below the current directory. We subpath
                         * it to get the path of the child directory containing it, and then return that if we haven't
                         * iterated over it already.
                         */
                        path = path.getFileSystem().getPath(path.subpath(0, depth) + "/").toAbsolutePath();
                        if (filter.add(path.getFileName()) && accept.apply(path)) {
                            return path;
                        }
                    }
                }
            }
            return endOfData();
        }

        @Override
        public void close() throws IOException {
            // Only clears the seen set; the entry iterator is left as it is.
            filter.clear();
        }
    }

    /**
     * Creates a newly constructed directory stream for the specified {@code directory} using the specified {@code
     * filter}.
     *
     * @param directory
     *            The directory whose contents are to be filtered.
     * @param filter
     *            An implementation of {@link DirectoryStream.Filter} used to filter the directory.
     */
    public StreamArchiveDirectoryStream(StreamArchivePath<E> directory, DirectoryStream.Filter<? super Path> filter) {
        super(new StreamArchiveEntryIterator<E>(directory, filter));
    }
}
