package com.garnorio.nio.file;

import com.google.common.base.Predicate;

import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.nio.file.PathMatcher;

/**
 * A filter used to filter or exclude the results of using a {@link Path} as an
 * argument to a method of an object or class. The acceptance of a {@code Path}
 * using {@link #matches(Path)} or of a {@code Path}'s filename is
 * determined by this predicate.
 */
public interface PathFilter extends PathMatcher, DirectoryStream.Filter<Path>, Predicate<Path> {
	PathFilter and(PathFilter filter);
	PathFilter or(PathFilter filter);
	PathFilter negate();
	
	/**
	 * Same contract as matches; callers may use either name.
	 */
	boolean test(Path path);
}
