/*
 * Unchecked client error for request failures, sharing OccClientException as its base type for
 * common handling.
 */
package com.calvatro.cc.client.exception;

public class OccClientRequestException extends OccClientException {

    public OccClientRequestException() {
    }

    public OccClientRequestException(String message) {
        super(message);
    }

    public OccClientRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
