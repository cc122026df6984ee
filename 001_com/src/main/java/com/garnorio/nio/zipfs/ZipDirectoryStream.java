/*
 * Lists the direct children of a directory inside a zip archive, lazily. The constructor builds
 * one pipeline over every archive entry: each entry is turned into a Path by the directory's
 * conversion function, then kept only if it starts with the directory and passes the NIO filter.
 * computeNext returns entries exactly one level below the directory. For deeper entries it returns
 * a path cut down to the child directory that contains them. A set of directory names already
 * returned keeps each child directory to one result. After close the pipeline is dropped, so the
 * next computeNext ends the iteration.
 */
package com.garnorio.nio.zipfs;

import com.garnorio.nio.file.PathMatchers;
import com.garnorio.scan.core.nio.file.spi.AbstractDirectoryStream;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterators;

import java.io.Closeable;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile2;

public class ZipDirectoryStream extends AbstractDirectoryStream {
    private static final class ZipDirectoryIterator extends AbstractIterator<Path> implements Closeable {
	private final ZipPath directory;
	/**
	 * Cleared to null by close, which computeNext treats as an exhausted source.
	 */
	private final AtomicReference<? extends Iterator<Path>> paths;
	/**
	 * File names of child directories already returned, whether read from an explicit entry or cut
	 * from a deeper one.
	 */
	private final Set<String> pathsAlreadyReturnedByDirIter;

	private ZipDirectoryIterator(ZipPath directory, DirectoryStream.Filter<? super Path> pathNioFilter) {
	    this.directory = Preconditions.checkNotNull(directory);

	    final ZipFile2 zipFile = directory.getFileStore().zipFile();
	    @SuppressWarnings("unchecked")
	    final Iterator<ZipArchiveEntry> entryIter = Iterators.forEnumeration(zipFile.getEntries());
	    final Function<ZipArchiveEntry, Path> pathTransformFunction = directory.toPath();
	    @SuppressWarnings("unchecked")
	    final Predicate<Path> predicateFromNioFilter = (Predicate) PathMatchers.startsWith(directory).and(PathMatchers.from(pathNioFilter));
	    this.paths = new AtomicReference<>(Iterators.filter(Iterators.transform(entryIter, pathTransformFunction), predicateFromNioFilter));

	    this.pathsAlreadyReturnedByDirIter = new TreeSet<>();
	}

	@Override
	protected Path computeNext() {
	    // Children have one more name than the directory: for /a/b (two names) a child such as
	    // /a/b/c has three.
	    final int depth = directory.getNameCount() + 1;
	    Iterator<Path> iterator = paths.get();
	    while (iterator != null && iterator.hasNext()) {
		final Path entryPath = iterator.next();
		if (entryPath.getNameCount() == depth) {
		    // Only directories can show up twice, once from their own entry and once implied by
		    // deeper entries, so files skip the set.
		    if (entryPath.toString().endsWith("/")) { // Only check directories for duplicates
			if (!pathsAlreadyReturnedByDirIter.add(entryPath.getFileName().toString())) {
			    continue;
			}
		    }
		    return entryPath;
		} else if (entryPath.getNameCount() > depth) {
		    // Truncate entry to directory to implicitly create a subdirectory entry
		    final Path dirPath = new ZipPath(directory.getFileSystem(), entryPath.subpath(0, depth) + "/").toAbsolutePath();
		    // Example: listing /a, the entry /a/b/c.txt gives /a/b/, and a later /a/b/d.txt adds
		    // nothing because "b" is already in the set. In that case the loop moves on.
		    if (pathsAlreadyReturnedByDirIter.add(dirPath.getFileName().toString())) {
			return dirPath;
		    }
		}
	    }
	    return endOfData();
	}

	@Override
	public void close() {
	    // Clearing the reference makes later calls to computeNext reach endOfData at once.
	    paths.set(null);
	    pathsAlreadyReturnedByDirIter.clear();
	}
    }

    ZipDirectoryStream(ZipPath directory, DirectoryStream.Filter<? super Path> pathNioFilter) {
	super(new ZipDirectoryIterator(directory, pathNioFilter));
    }
}
