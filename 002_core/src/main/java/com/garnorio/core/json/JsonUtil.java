package com.garnorio.core.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.fasterxml.jackson.datatype.joda.JodaModule;

/**
 * The one Jackson setup shared by the REST converters and the JSON files: Joda and Guava types,
 * and unknown properties ignored.
 */
public final class JsonUtil {

    private JsonUtil() {
    }

    public static ObjectMapper configuredObjectMapper() {
        return configureJacksonJson(new ObjectMapper());
    }

    /**
     * Changes the given mapper in place and returns that same mapper.
     */
    public static ObjectMapper configureJacksonJson(ObjectMapper objectMapper) {
        objectMapper.registerModule(new JodaModule());
        objectMapper.registerModule(new GuavaModule());
        // Lets JSON with extra fields still be read instead of failing.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return objectMapper;
    }
}
