package com.calvodex.apminsight.agent.tracing.exception;

/**
 * A detached snapshot of a throwable: its class name, message and stack frames, each frame as
 * "at " followed by the frame's text. No reference to the throwable itself is kept.
 */
public class ErrorThrowable {

    private final String className;
    private final String message;
    private final String[] stackTrace;
    /**
     * Tells snapshots of the same throwable (reported from several places) from those of others.
     */
    private final int sourceIdentity;

    public ErrorThrowable(Throwable th) {
        this.sourceIdentity = System.identityHashCode(th);
        this.className = th.getClass().getName();
        this.message = th.getMessage();
        StackTraceElement[] frames = th.getStackTrace();
        this.stackTrace = new String[frames.length];
        for (int i = 0; i < frames.length; i++) {
            stackTrace[i] = "at " + frames[i];
        }
    }

    public String getClassName() {
        return className;
    }

    public String getMessage() {
        return message;
    }

    public String[] getStackTrace() {
        return stackTrace;
    }

    /**
     * Equal when both were taken from the same throwable.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ErrorThrowable)) {
            return false;
        }
        ErrorThrowable other = (ErrorThrowable) o;
        return sourceIdentity == other.sourceIdentity && className.equals(other.className) && java.util.Arrays.equals(stackTrace, other.stackTrace);
    }

    @Override
    public int hashCode() {
        return sourceIdentity;
    }
}
