/*
 * Static helpers that read a UTF-8 JSON file into a ScanContainerView with one shared configured
 * Jackson mapper, and split a comma-separated system property into an array.
 */
package com.garnorio.scan.api.util;

import com.garnorio.core.json.JsonUtil;
import com.garnorio.scan.api.ScanContainerView;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;

public final class ScanApiUtil {

    private static final ObjectMapper objectMapper = JsonUtil.configuredObjectMapper();

    private ScanApiUtil() {
    }

    public static ScanContainerView getScanFromFile(String scanFilePath) throws IOException {
        // try-with-resources closes the reader even when parsing fails; read and parse errors
        // reach the caller as IOException.
        try (BufferedReader br = Files.newBufferedReader(Paths.get(scanFilePath), Charset.forName("UTF-8"))) {
            return objectMapper.readValue(br, ScanContainerView.class);
        }
    }

    /**
     * Splits a comma-separated system property into its values.
     *
     * @param propertyName
     * @return Intended to return a non-null value
     */
    public static String[] getPropertyAsArray(String propertyName) {
        String propertyValue = System.getProperty(propertyName, StringUtils.EMPTY);
        // An unset or empty property gives an empty array; values are not trimmed, so "a, b"
        // yields "a" and " b".
        if (StringUtils.isNotEmpty(propertyValue)) {
            return propertyValue.split(",");
        }
        return new String[0];
    }
}
