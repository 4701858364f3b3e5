package com.calvodex.apminsight.agent.metric;

/**
 * Why a trace was taken. Every value is non-zero (0 means no trace) and a larger value is a
 * stronger claim: a stored trace is replaced in place only by one whose reason is at least its
 * own. The order follows the precedence of SequenceProcessor.getTraceReason: synthetic, error,
 * distributed trace, delayed SQL, external calls, duration. A new exception ranks just above a
 * plain error.
 */
public enum TraceReason {

    SEQUENCE_HIGH_RESPONSETIME(1),
    HIGH_EXT_COMPONENT_THROUGHPUT(2),
    SQL_EXECUTION_DELAYED(3),
    DISTRIBUTED_TRACE_PRESENT(4),
    POINTCUT_EXPERIENCED_EXCEPTION(5),
    NEW_EXCEPTION(6),
    SYNTHETIC_MONITORING_TRACE(7);

    private final int value;

    TraceReason(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
