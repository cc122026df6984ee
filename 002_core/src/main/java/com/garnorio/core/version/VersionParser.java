package com.garnorio.core.version;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses "major.minor.micro.nano-qualifier" into a {@link Version}. Missing trailing numbers count
 * as 0; a text that does not start with that form, such as "&lt;unspecified&gt;", is the
 * qualifier of version 0.0.0.0. One parser parses one text.
 */
public class VersionParser {

    /**
     * Example: "2.3-beta" gives 2, 3, none, none, "beta". "1.2.3.4.5" does not match, since
     * matches() needs the whole text.
     */
    private static final Pattern VERSION_PATTERN = Pattern
            .compile("(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?(?:\\.(\\d+))?(?:-(.*))?");

    /**
     * Set by each parse, so one parser shared between calls reports only the last text.
     */
    private String versionString;

    public Version parseVersion(String version) {
        versionString = version.trim();
        Matcher matcher = VERSION_PATTERN.matcher(versionString);
        if (!matcher.matches()) {
            return new Version(0, 0, 0, 0, versionString);
        }
        return new Version(number(matcher.group(1)), number(matcher.group(2)), number(matcher.group(3)),
                number(matcher.group(4)), matcher.group(5));
    }

    /**
     * The text that was parsed.
     */
    public String getVersionString() {
        return versionString;
    }

    private static int number(String group) {
        // A number beyond int range makes parseInt throw NumberFormatException.
        return group == null ? 0 : Integer.parseInt(group);
    }
}
