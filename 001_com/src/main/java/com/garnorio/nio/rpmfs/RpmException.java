package com.garnorio.nio.rpmfs;

import java.io.IOException;

/**
 * An RPM file that cannot be parsed; the message is formatted from a format and its arguments.
 */
public class RpmException extends IOException {

	public RpmException(String format, Object... args) {
		super(String.format(format, args));
	}
}
