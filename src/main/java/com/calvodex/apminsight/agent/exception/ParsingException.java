package com.calvodex.apminsight.agent.exception;

/**
 * A collector response was read but tells the agent it cannot proceed, for example a response
 * code that stops monitoring. It is a FatalException, so senders that declare FatalException pass
 * it on and the connect loop logs it as one.
 */
public class ParsingException extends FatalException {

    private static final long serialVersionUID = 1L;

    public ParsingException(String message) {
        super(message);
    }
}
