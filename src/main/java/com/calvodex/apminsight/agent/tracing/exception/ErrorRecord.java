package com.calvodex.apminsight.agent.tracing.exception;

/**
 * An error seen during a sequence: when it happened, a message (may be null) and the snapshot of
 * the throwable.
 */
public abstract class ErrorRecord {

    private final long time;
    private final String message;
    private final ErrorThrowable errorThrowable;

    protected ErrorRecord(long time, String message, ErrorThrowable errorThrowable) {
        this.time = time;
        this.message = message;
        this.errorThrowable = errorThrowable;
    }

    /**
     * Epoch milliseconds.
     */
    public long getTime() {
        return time;
    }

    public String getMessage() {
        return message;
    }

    public ErrorThrowable getErrorThrowable() {
        return errorThrowable;
    }
}
