package com.calvodex.apminsight.agent.tracing.exception;

/**
 * An exception the framework reported as the failure of the request (for example one handed to
 * Spring's handler-exception resolution).
 */
public class FatalLogRecord extends ErrorRecord {

    public FatalLogRecord(long time, String message, ErrorThrowable errorThrowable) {
        super(time, message, errorThrowable);
    }
}
