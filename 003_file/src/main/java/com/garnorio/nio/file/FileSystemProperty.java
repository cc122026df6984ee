/*
 * Binds each constant to one system property key and reads that property afresh on every call, so
 * later System.setProperty changes are seen; unset keys yield null, the given default, or false.
 */
package com.garnorio.nio.file;

import com.google.common.base.Preconditions;

/**
 * File system properties.
 * 
 */
public enum FileSystemProperty {
	ATTRIBUTES_FOR_HIDDEN("blackduck.nio.file.useAttributesForHidden");
	
	private final String key;
	
	private FileSystemProperty(String key) {
		this.key = Preconditions.checkNotNull(key);
	}
	
	public String key() {
		return key;
	}

	public String value() {
		return System.getProperty(key);
	}

	public String value(String def) {
		return System.getProperty(key, def);
	}

	public boolean booleanValue() {
		// True only when the property equals "true", ignoring case.
		return Boolean.getBoolean(key);
	}

	public Integer inteterValue() {
		return Integer.getInteger(key);
	}

	public int intValue(int def) {
		// Returns def when the property is unset or does not parse as an integer.
		return Integer.getInteger(key, def);
	}
	
	@Override
	public String toString() {
		return key() + "=" + value();
	}
}
