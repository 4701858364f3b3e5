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

    /**
     * Records of the same throwable are equal, whatever their kind or time: one exception reported
     * by the framework and again as it leaves the request is one error.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ErrorRecord && errorThrowable != null && errorThrowable.equals(((ErrorRecord) o).errorThrowable);
    }

    @Override
    public int hashCode() {
        return errorThrowable == null ? 0 : errorThrowable.hashCode();
    }
}
