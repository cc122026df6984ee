package com.garnorio.nio.file;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.Objects;

/**
 * {@link PathFilter} implementation that filters out {@link Path}s based on
 * the nested depth.
 * 
 * <p> A path's nested depth is the number of containers (see
 * {@link MorePaths#containerPath(Path)}) that enclose it, and its duplicate
 * container depth is the number of consecutive enclosing containers sharing
 * the same name. A {@code Path} matches when the {@code delegate} matches it
 * and both depths stay below {@code maxNestedDepth} and
 * {@code maxDuplicateContainerDepth}.
 * 
 * 
 */
final class NestedDepthPathFilter extends PathMatchers.AbstractPathFilter implements Serializable {
	
	private final PathMatcher delegate;
	private final int maxNestedDepth;
	private final int maxDuplicateContainerDepth;

	private NestedDepthPathFilter(PathMatcher delegate, int maxNestedDepth, int maxDuplicateContainerDepth) {
		// A limit of 0 rejects every path, since the depth check in matches fails at depth 0.
		Preconditions.checkArgument(maxNestedDepth >= 0);
		Preconditions.checkArgument(maxDuplicateContainerDepth >= 0);
		this.delegate = Preconditions.checkNotNull(delegate);
		this.maxNestedDepth = maxNestedDepth;
		this.maxDuplicateContainerDepth = maxDuplicateContainerDepth;
	}

	static PathFilter limitNestedDepth(PathMatcher matcher, int maxNestedDepth, int maxDuplicateContainerDepth) {
		if (matcher instanceof NestedDepthPathFilter) {
			NestedDepthPathFilter delegate = (NestedDepthPathFilter) matcher;
			// Combining with an existing filter keeps its delegate and the stricter of each limit
			// instead of nesting filters.
			return new NestedDepthPathFilter(delegate.delegate,
					Math.min(delegate.maxNestedDepth, maxNestedDepth),
					Math.min(delegate.maxDuplicateContainerDepth, maxDuplicateContainerDepth));
		}
		
		return new NestedDepthPathFilter(matcher, maxNestedDepth, maxDuplicateContainerDepth);
	}

	@Override
	public boolean matches(Path path) {
		// Starts at depth 0 with no container name, so the first container always begins a new
		// duplicate run of 1.
		return delegate.matches(path) && matches(path, 0, null, 0);
	}

	@Override
	public int hashCode() {
		return Objects.hash(delegate, maxNestedDepth, maxDuplicateContainerDepth);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof NestedDepthPathFilter) {
			NestedDepthPathFilter other = (NestedDepthPathFilter) obj;
			return delegate.equals(other.delegate)
					&& maxNestedDepth == other.maxNestedDepth
					&& maxDuplicateContainerDepth == other.maxDuplicateContainerDepth;
		}
		return false;
	}

	@Override
	public String toString() {
		return "NestedDepth(" + maxNestedDepth + ", " + maxDuplicateContainerDepth + ")";
	}

	protected boolean matches(Path path, int nestedDepth, String containerName, int duplicateContainerDepth) {
		// depth limits reached
		if (nestedDepth >= maxNestedDepth) {
			return false;
		}
		// Example: with a max of 2, containers named a, a, a give runs 1, 2 and the third stops at
		// 2 and fails.
		if (duplicateContainerDepth >= maxDuplicateContainerDepth) {
			return false;
		}
		// if the path is not nested then return true
		Optional<Path> containerPath = MorePaths.containerPath(path);
		if (containerPath.isPresent()) {
			// increment the duplicate container depth if the container name
			// is the same.
			if (containerPath.get().toString().equals(containerName)) {
				return matches(containerPath.get(), nestedDepth + 1, containerName, duplicateContainerDepth + 1);
			} else {
				return matches(containerPath.get(), nestedDepth + 1, containerPath.get().toString(), 1);
			}
		} else {
			return true;
		}
	}
}
