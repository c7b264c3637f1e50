/*
 * Unchecked base type for client errors, so callers can catch every client failure at once.
 */
package com.calvatro.cc.client.exception;

public class OccClientException extends RuntimeException {

    public OccClientException() {
    }

    public OccClientException(String message) {
        super(message);
    }

    public OccClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
