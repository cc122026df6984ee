package com.garnorio.core.util;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * String helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Puts the value under the key unless it is null or blank.
     */
    public static void putToMapIfNotNullOrBlank(Map<String, Object> map, String key, String value) {
        // isNotBlank accepts null, so the map never gets a null, empty or whitespace-only value.
        if (StringUtils.isNotBlank(value)) {
            map.put(key, value);
        }
    }
}
