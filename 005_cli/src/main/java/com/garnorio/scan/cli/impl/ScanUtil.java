package com.garnorio.scan.cli.impl;

import java.net.URI;
import java.nio.file.Paths;

/**
 * Helpers for the paths that the scan client is given.
 */
public final class ScanUtil {

	private ScanUtil() {
	}

	/**
	 * The absolute, normalized file URI of a path argument; a relative one is taken from the
	 * working directory.
	 */
	public static URI resolveRoot(final String root) {
		// A relative path is resolved against the working directory. Normalizing drops "." and
		// ".." segments, so "a/../b" and "b" give the same URI.
		return Paths.get(root).toAbsolutePath().normalize().toUri();
	}

	/**
	 * A name for the scan of a path: its last name, a trailing "/" ignored, with the characters
	 * that a file name cannot hold replaced by "_".
	 */
	public static String generatedScanName(final String path) {
		// Trailing "/" and "\" are both stripped first, so "C:\scans\app/" becomes "C:\scans\app"
		// and then gives "app". A bare "C:" has no separator and gives "C_". A path made only of
		// separators gives "".
		final String trimmed = path.replaceAll("[/\\\\]+$", "");
		return trimmed.substring(Math.max(trimmed.lastIndexOf('/'), trimmed.lastIndexOf('\\')) + 1)
				.replaceAll("[:*?\"<>|]", "_");
	}

}
