package com.garnorio.scan.cli.tool;

/**
 * A self test whose file or signatures do not match what was expected.
 */
public class TestFailedException extends Exception {

	public TestFailedException(final String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause, so its stack trace is kept too.
	 */
	public TestFailedException(final String message, final Throwable cause) {
		super(message, cause);
	}

}
