/*
 * Reads a path's basic file attributes and turns its last-modified or creation time into a Joda
 * DateTime from epoch milliseconds, in the default time zone. Each call reads the attributes
 * afresh and passes on the IOException of Files.readAttributes.
 */
package com.garnorio.scan.fsscanner.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

import org.joda.time.DateTime;

/**
 * Reads a file's dates from its basic attributes.
 */
public final class FileDateUtil {

    private FileDateUtil() {
        // no constructor for a util
    }

    public static DateTime getModifiedOn(final Path path) throws IOException {
        return new DateTime(Files.readAttributes(path, BasicFileAttributes.class).lastModifiedTime().toMillis());
    }

    public static DateTime getCreatedOn(final Path path) throws IOException {
        return new DateTime(Files.readAttributes(path, BasicFileAttributes.class).creationTime().toMillis());
    }
}
