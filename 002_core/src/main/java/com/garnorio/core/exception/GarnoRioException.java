package com.garnorio.core.exception;

/**
 * Unchecked base of the application's own failures, built from either a cause or a message.
 */
public class GarnoRioException extends RuntimeException {

    /**
     * Lets a checked cause travel as an unchecked exception.
     */
    public GarnoRioException(Throwable cause) {
        super(cause);
    }

    public GarnoRioException(String message) {
        super(message);
    }
}
