package com.garnorio.core.tool.util;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * How a tool's run ended, with the exit code of the process for each.
 */
public enum ExitStatus {
    /**
     * SUCCESS must stay 0 for a shell to read the run as successful.
     */
    SUCCESS(0),
    FAILURE(1),
    NO_HOST(2),
    NO_REGISTRATION(3),
    NO_PERMISSION(4);

    /**
     * Matched by exact class name, so a subclass of these falls back to FAILURE.
     */
    private static final Map<String, ExitStatus> EXCEPTION_STATUSES = ImmutableMap.of(
            "java.nio.file.AccessDeniedException", NO_PERMISSION,
            "javax.naming.AuthenticationException", NO_PERMISSION,
            "java.net.UnknownHostException", NO_HOST,
            "java.net.ConnectException", NO_HOST);

    private final int status;

    ExitStatus(int status) {
        this.status = status;
    }

    /**
     * The process exit code.
     */
    public int status() {
        return status;
    }

    /**
     * The status for an exception's class name, as a scan problem records it; FAILURE for any
     * other.
     */
    public static ExitStatus forExceptionString(String exceptionType) {
        // A null name gives FAILURE.
        ExitStatus result = exceptionType == null ? null : EXCEPTION_STATUSES.get(exceptionType);
        return result == null ? FAILURE : result;
    }
}
