/*
 * Matcher for the "stream" syntax. It accepts only the pattern "*", turned into the regex ".*$",
 * and matches accepts every path. TarPath checks for this type to list the root by streaming.
 */
package com.garnorio.nio.tarfs;

import com.garnorio.scan.core.nio.file.PatternPathMatcher;

import java.nio.file.Path;
import java.util.regex.PatternSyntaxException;

public class TarStreamPathMatcher extends PatternPathMatcher {

	TarStreamPathMatcher(String pattern) {
		super(toRegexPattern(pattern));
	}

	private static String toRegexPattern(String pattern) {
		StringBuilder regex = new StringBuilder(94);
		if (pattern.equals("*")) {
			regex.append(".*");
		} else {
			throw new PatternSyntaxException("only '*' is supported", pattern, 0);
		}
		return regex.append('$').toString();
	}

	@Override
	public boolean matches(Path path) {
		return true;
	}

}
