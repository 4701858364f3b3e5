package com.calvodex.apminsight.agent.tracing.exception;

/**
 * A detached snapshot of a throwable: its class name, message and stack frames, each frame as
 * "at " followed by the frame's text. No reference to the throwable itself is kept.
 */
public class ErrorThrowable {

    private final String className;
    private final String message;
    private final String[] stackTrace;

    public ErrorThrowable(Throwable th) {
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
}
