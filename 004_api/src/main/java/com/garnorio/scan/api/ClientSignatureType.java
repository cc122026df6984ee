package com.garnorio.scan.api;

/**
 * Kinds of content hash a client can attach to a scanned node; ScanNode keys its signature map by
 * these values.
 */
public enum ClientSignatureType
{
	/**
	 * SHA1 hash of file contents.
	 */
	FILE_SHA1,

	/**
	 * MD5 hash of file contents.
	 */
	FILE_MD5,

	/**
	 * Clean SHA1 hash of file contents.
	 */
	FILE_CLEAN_SHA1,

	/**
	 * Cleaner SHA1 hash of file contents.
	 */
	FILE_CLEANER_SHA1
}
