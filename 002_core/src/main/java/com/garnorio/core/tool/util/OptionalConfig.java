package com.garnorio.core.tool.util;

import javax.annotation.Nullable;

import org.apache.commons.cli.CommandLine;

/**
 * A setting that is present when given on the command line, with the value used when it is not.
 */
public final class OptionalConfig {

    @Nullable
    private final String value;

    @Nullable
    private final String defaultValue;

    private OptionalConfig(@Nullable String value, @Nullable String defaultValue) {
        this.value = value;
        this.defaultValue = defaultValue;
    }

    /**
     * The value of the option with an argument.
     */
    public static OptionalConfig option(CommandLine commandLine, String name) {
        // Absent when the option is not given; chain or() to add a default.
        return new OptionalConfig(commandLine.getOptionValue(name), null);
    }

    /**
     * A switch without an argument: "true" when given, else the given default.
     */
    public static OptionalConfig flag(CommandLine commandLine, String name, OptionalConfig defaultConfig) {
        // The default config is returned unchanged, so its own value and default still apply.
        return commandLine.hasOption(name) ? new OptionalConfig(Boolean.TRUE.toString(), null) : defaultConfig;
    }

    /**
     * A setting that is not present, with its default value.
     */
    public static OptionalConfig defaultValue(String defaultValue) {
        return new OptionalConfig(null, defaultValue);
    }

    public OptionalConfig or(String defaultValue) {
        // Keeps the value and replaces any earlier default.
        return new OptionalConfig(value, defaultValue);
    }

    public String get() {
        // Example: an absent option with or("8080") gives "8080"; with no default it gives null.
        return value != null ? value : defaultValue;
    }

    public boolean isPresent() {
        // True only for a value given on the command line, never for a default.
        return value != null;
    }
}
