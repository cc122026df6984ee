package com.garnorio.core.rest.exception;

import org.springframework.http.HttpStatus;

/**
 * Thrown when a REST server answers with an error status. It carries the status and the message
 * only, never a cause, so that callers classify it by its status.
 */
public class RestException extends RuntimeException {

    /**
     * Callers such as getOptional use this to tell a 404 from other failures.
     */
    private final HttpStatus httpStatus;

    public RestException(HttpStatus httpStatus, String message) {
        super(message);
        this.httpStatus = httpStatus;
    }

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }
}
