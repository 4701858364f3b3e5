package com.calvodex.apminsight.agent.exception;

/**
 * An error after which the agent (or the current operation) cannot go on, such as a missing
 * install directory or an unreadable apminsight.conf.
 */
public class FatalException extends Exception {

    private static final long serialVersionUID = 1L;

    public FatalException(String message) {
        super(message);
    }

    public FatalException(String message, Throwable cause) {
        super(message, cause);
    }
}
