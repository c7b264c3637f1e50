/*
 * Unchecked client error for configuration problems, such as the watchdog being given a file
 * outside every known directory.
 */
package com.calvatro.cc.client.exception;

public class OccClientConfigException extends OccClientException {

    public OccClientConfigException() {
    }

    public OccClientConfigException(String message) {
        super(message);
    }

    public OccClientConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
