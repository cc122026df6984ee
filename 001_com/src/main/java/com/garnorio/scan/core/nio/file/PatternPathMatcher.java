package com.garnorio.scan.core.nio.file;

import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.regex.Pattern;

/**
 * Matches the whole string form of a path against a regular expression.
 */
public class PatternPathMatcher implements PathMatcher {

    private final Pattern pattern;

    public PatternPathMatcher(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    @Override
    public boolean matches(Path path) {
        // matches() needs the whole string to fit, not a part of it. The string form is the one
        // given by the path's own file system.
        return pattern.matcher(path.toString()).matches();
    }
}
