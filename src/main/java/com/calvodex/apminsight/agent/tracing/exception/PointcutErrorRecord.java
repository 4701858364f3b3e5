package com.calvodex.apminsight.agent.tracing.exception;

/**
 * An exception thrown out of a tracked method (a pointcut) during the sequence.
 */
public class PointcutErrorRecord extends ErrorRecord {

    public PointcutErrorRecord(long time, String message, ErrorThrowable errorThrowable) {
        super(time, message, errorThrowable);
    }
}
