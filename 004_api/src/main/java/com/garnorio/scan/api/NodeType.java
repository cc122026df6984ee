package com.garnorio.scan.api;

/**
 * Kind of entry in a scanned file tree, carried on each ScanNode.
 */
public enum NodeType
{
	/**
	 * Regular file.
	 */
	FILE,

	/**
	 * Directory.
	 */
	DIRECTORY,

	/**
	 * Archive file, such as tar or zip files.
	 */
	ARCHIVE,

	/**
	 * Placeholder for an archive file's unscanned contents.
	 */
	PLACEHOLDER
}
