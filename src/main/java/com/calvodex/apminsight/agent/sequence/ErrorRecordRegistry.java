package com.calvodex.apminsight.agent.sequence;

import com.calvodex.apminsight.agent.tracing.exception.ErrorRecord;

import java.util.List;

/**
 * Error records kept per trace id, outside the sequence that produced them. The sequence processor
 * removes a trace's entry when it takes the finished sequence. No part of this agent records
 * errors outside their sequence, so there is never an entry.
 */
public class ErrorRecordRegistry {

    private static final ErrorRecordRegistry INSTANCE = new ErrorRecordRegistry();

    private ErrorRecordRegistry() {
    }

    public static ErrorRecordRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Removes and returns the records kept for the trace id: always null, as none are kept.
     */
    public List<ErrorRecord> remove(String traceId) {
        return null;
    }
}
