package com.garnorio.scan.fsscanner.util;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for working with archive files.
 */
public final class ArchivesUtil {
    /**
     * Extensions listed here are not read anywhere in this class.
     */
    public static final String[] DEFAULT_CLEANER_HASH_WHITE_LIST = {
        "js"
    };
    /**
     * Read once at class load from the system property, so setting it later has no effect.
     */
    private static final boolean DISABLE_RPM = Boolean.getBoolean("blackduck.scan.disableRpm");
    private static final Logger logger = LoggerFactory.getLogger(ArchivesUtil.class);

    // This is for all known archive types (tar, zip, jar, war, ear)
    // Note: intentionally adding tar.gz as the gz will not be included in extension.
    private static final Pattern archivePattern = Pattern.compile(
            ".*\\.(tar|bz2|bzip|tgz|zip|jar|war|apg|ear|car|nbm|bz|gem|tbz|tbz2|sar|apk|nupkg|xpi|egg|xz|txz|tar\\.gz|rpm)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Matched before jarPattern in getArchiveSchema, so an extension in both lists gets "zip:".
     * Some extensions here (z, nupg) are absent from archivePattern, so isZip can be true while
     * isArchive is false.
     */
    private static final Pattern zipPattern = Pattern.compile(".*\\.(zip|bz|z|nupg|xpi|egg)", Pattern.CASE_INSENSITIVE);
    private static final Pattern jarPattern = Pattern.compile(".*\\.(jar|war|rar|apk|ear|car|nbm)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Whole-name match, case-insensitive: "pkg.RPM" matches, "pkg.rpm.bak" does not.
     */
    private static final Pattern rpmPattern = Pattern.compile(".*\\.(rpm)",
            Pattern.CASE_INSENSITIVE);
    private static final String DEFAULT_SCHEMA = "tar:";

    private ArchivesUtil() {
        // no constructor for a util
    }

    /**
     * @param osPath
     *            The current archive.
     * @return True/false based on archive file extension
     */
    public static boolean isArchive(final String osPath) {
        // A null path is treated as not an archive instead of failing in getPath.
        if (osPath != null) {
            return isArchive(FileSystems.getDefault().getPath(osPath));
        }
        return false;
    }

    /**
     * @param path
     *            The current archive.
     * @return True/false based on archive file extension
     */
    public static boolean isArchive(final Path path) {
        boolean matchesArchive = matchesFilePattern(archivePattern, path);
        // With the rpm switch on, .rpm files stop counting as archives even though archivePattern
        // lists them.
        if (DISABLE_RPM && matchesFilePattern(rpmPattern, path)) {
            matchesArchive = false;
        }
        logger.debug("isArchive():{} for path:'{}'", matchesArchive, path);
        return matchesArchive;
    }

    /**
     * @param path
     *            The current archive.
     * @return True/false based on zip archive file extension
     */
    public static boolean isZip(final Path path) {
        boolean matchesZip = matchesFilePattern(zipPattern, path);
        logger.debug("isZip():{} for path:'{}'", matchesZip, path);
        return matchesZip;
    }

    /**
     * @param path
     *            The current archive.
     * @return True/false based on jar archive file extension
     */
    public static boolean isJar(final Path path) {
        boolean matchesJar = matchesFilePattern(jarPattern, path);
        logger.debug("isJar():{} for path:'{}'", matchesJar, path);
        return matchesJar;
    }

    /**
     * @param osPath
     *            The OS path to the current archive file.
     * @return The file system schema ("zip:", "bdjar:", "rpm:" or "tar:") chosen by the archive file extension.
     */
    public static String getArchiveSchema(final String osPath) {
        // Unlike isArchive, a null osPath is not guarded here and fails inside getPath.
        return getArchiveSchema(FileSystems.getDefault().getPath(osPath));
    }

    /**
     * @param path
     *            The OS path to the current archive file.
     * @return The file system schema ("zip:", "bdjar:", "rpm:" or "tar:") chosen by the archive file extension.
     */
    public static String getArchiveSchema(final Path path) {
        // Any name that matches none of the three patterns, including ones isArchive rejects,
        // falls back to "tar:".
        String schema = DEFAULT_SCHEMA;
        String pathStr = path.toString();
        Matcher matcher = zipPattern.matcher(pathStr);
        if (matcher.matches()) {
            schema = "zip:";
        } else {
            // check for JAR files after ZIP as all jars are zip
            matcher = jarPattern.matcher(pathStr);
            if (matcher.matches()) {
                schema = "bdjar:";
            } else {
                matcher = rpmPattern.matcher(pathStr);
                if (matcher.matches()) {
                    schema = "rpm:";
                    // The rpm switch must also demote the schema, or an archive isArchive rejects
                    // could still be opened as rpm.
                    if (DISABLE_RPM) {
                        schema = DEFAULT_SCHEMA;
                    }
                }
            }
        }
        logger.debug("getArchiveSchema():{} for path:'{}'", schema, pathStr);
        return schema;
    }

    /**
     * Matches against the whole path string, so directory names count; a null path gives false.
     */
    private static boolean matchesFilePattern(final Pattern pattern, final Path osPath) {
        boolean matches = false;
        if (osPath != null) {
            Matcher matcher = pattern.matcher(osPath.toString());
            matches = matcher.matches();
        }
        return matches;
    }

}
