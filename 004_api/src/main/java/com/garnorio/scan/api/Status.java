package com.garnorio.scan.api;

/**
 * Where a scan stands on the server.
 */
public enum Status
{
	/**
	 * Declaration order sets ordinal() and compareTo, so insert new states with care.
	 */
	UNSTARTED,
	ERROR
}
