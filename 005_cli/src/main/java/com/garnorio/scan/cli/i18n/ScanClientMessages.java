package com.garnorio.scan.cli.i18n;

/**
 * Message bundle properties "keys" used to retrieve values.
 *
 */

public interface ScanClientMessages {

	/**
	 * Bundle key for the validation message shown when a required path element is absent.
	 */
	public static final String INPUT_VALIDATION_MISSING_PATH_ELEMENT = "input.validation.error.missingPathElement";

}
