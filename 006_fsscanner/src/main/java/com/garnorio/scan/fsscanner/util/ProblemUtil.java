package com.garnorio.scan.fsscanner.util;

import com.garnorio.scan.api.Problem;

/**
 * Turns a throwable into a Problem record.
 */
public final class ProblemUtil {

    private ProblemUtil() {

    }

    /**
     * @param t The throwable to describe.
     * @return A problem built from the throwable, or null if it is null.
     */
    public static Problem createProblem(Throwable t) {
        if (t == null) {
            return null;
        }

        // The time stamp is when the Problem is built, not when the throwable was thrown.
        long errorTime = System.currentTimeMillis();
        String message = t.getMessage();

        String exceptionType = t.getClass().getCanonicalName();

        StringBuilder sb = new StringBuilder();
        // Only the top throwable's frames are kept; the cause appears just as its toString.
        for (StackTraceElement ste : t.getStackTrace()) {
            sb.append(ste.toString());
            sb.append(System.lineSeparator());
        }
        String stack = sb.toString();

        String cause = t.getCause() == null ? null : t.getCause().toString();

        return new Problem(exceptionType, cause, message, stack, errorTime);
    }
}
