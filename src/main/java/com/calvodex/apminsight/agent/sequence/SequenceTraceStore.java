package com.calvodex.apminsight.agent.sequence;

import com.calvodex.apminsight.agent.JavaAgent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Traces waiting for the next dispatch, by key (a namespace, or a namespace with a random
 * suffix). The sequence processor fills it and the dispatcher empties it, so every access holds
 * the class lock. It holds at most the configured trace store size; a forced put (synthetic
 * traces) is stored even when the store is full.
 */
public class SequenceTraceStore {

    private static final Map<String, SequenceTrace> TRACES = new LinkedHashMap<>();

    private SequenceTraceStore() {
    }

    public static void constructTraceAndPut(String key, SequenceHeader sh, int traceReason) {
        constructTraceAndPut(key, sh, traceReason, false);
    }

    public static void constructTraceAndPut(String key, SequenceHeader sh, int traceReason, boolean force) {
        // The trace is built only when it can be stored, and outside the lock.
        if (!force && !hasRoom(key)) {
            return;
        }
        store(key, new SequenceTrace(sh, traceReason), force);
    }

    public static synchronized SequenceTrace get(String key) {
        return TRACES.get(key);
    }

    /**
     * Replaces the trace stored under key; nothing happens when the key is absent.
     */
    public static synchronized void replace(String key, SequenceTrace trace) {
        if (TRACES.containsKey(key)) {
            TRACES.put(key, trace);
        }
    }

    public static void put(String key, SequenceTrace trace) {
        store(key, trace, false);
    }

    public static synchronized void emptySequenceTraceStore() {
        TRACES.clear();
    }

    /**
     * Takes out every stored trace, leaving the store empty.
     */
    public static synchronized List<SequenceTrace> removeAllTraces() {
        List<SequenceTrace> traces = new ArrayList<>(TRACES.values());
        TRACES.clear();
        return traces;
    }

    private static synchronized boolean hasRoom(String key) {
        return TRACES.containsKey(key) || TRACES.size() < JavaAgent.getInstance().getAgentConfig().getSeqTraceStoreSize();
    }

    private static synchronized void store(String key, SequenceTrace trace, boolean force) {
        if (!force && !hasRoom(key)) {
            JavaAgent.logger.debug("Trace store full. Dropping trace {}", key);
            return;
        }
        TRACES.put(key, trace);
    }
}
