/*
 * Scan CLI error that wraps either a cause or a message for GarnoRioException.
 */
package com.garnorio.scan.cli.exception;

import com.garnorio.core.exception.GarnoRioException;

public class ScanCliException extends GarnoRioException {

	public ScanCliException(final Throwable cause) {
		super(cause);
	}

	public ScanCliException(final String message) {
		super(message);
	}

}
