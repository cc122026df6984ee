/*
 * Lets a PathMatcher act as a directory stream filter: accept passes each entry, of any Path
 * subtype T, straight to the wrapped matcher. The matcher is required to be non-null at
 * construction and is returned unchanged by getPathMatcher.
 */
package com.garnorio.scan.core.nio.file;

import static com.google.common.base.Preconditions.checkNotNull;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.nio.file.PathMatcher;

/**
 * Adapts PathMatcher as an {@link DirectoryStream.Filter}.
 * 
 * 
 * @param <T>
 *            the parameter type of this filter
 */
public class PathMatcherDirectoryStreamFilter<T extends Path> implements DirectoryStream.Filter<T> {
    private final PathMatcher pathMatcher;

    public PathMatcherDirectoryStreamFilter(PathMatcher pathMatcher) {
        this.pathMatcher = checkNotNull(pathMatcher);
    }

    public PathMatcher getPathMatcher() {
        return pathMatcher;
    }

    @Override
    public boolean accept(T entry) throws IOException {
        return pathMatcher.matches(entry);
    }
}
