package com.calvodex.apminsight.agent.sequence;

import com.calvodex.apminsight.agent.tracing.exception.ErrorRecord;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Error records kept per trace id, outside the sequence that produced them. The sequence processor
 * removes a trace's entry when it takes the finished sequence.
 */
public class ErrorRecordRegistry {

    private static final ErrorRecordRegistry INSTANCE = new ErrorRecordRegistry();

    private final Map<String, List<ErrorRecord>> records = new ConcurrentHashMap<String, List<ErrorRecord>>();

    private ErrorRecordRegistry() {
    }

    public static ErrorRecordRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Removes and returns the records kept for the trace id, or null.
     */
    public List<ErrorRecord> remove(String traceId) {
        return traceId == null ? null : records.remove(traceId);
    }
}
