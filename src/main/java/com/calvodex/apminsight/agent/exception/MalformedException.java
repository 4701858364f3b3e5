package com.calvodex.apminsight.agent.exception;

/**
 * Data received from the collector could not be read, for example a response that is not JSON.
 */
public class MalformedException extends Exception {

    private static final long serialVersionUID = 1L;

    public MalformedException(String message, Throwable cause) {
        super(message, cause);
    }
}
