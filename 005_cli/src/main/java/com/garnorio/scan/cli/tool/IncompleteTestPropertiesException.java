package com.garnorio.scan.cli.tool;

/**
 * A self test's properties resource that lacks a required property.
 */
public class IncompleteTestPropertiesException extends RuntimeException {

	/**
	 * Unchecked, so the code that reads the properties need not declare it.
	 */
	public IncompleteTestPropertiesException(final String message) {
		super(message);
	}

}
