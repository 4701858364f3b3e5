package com.calvodex.apminsight.agent.service.profiler;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the ids of the threads currently inside a transaction, for the thread profiler. Adding is
 * idempotent; a thread is removed when its sequence ends, passed on or not.
 */
public class TransactionProfilerService {

    private static final Set<Long> TXN_THREAD_IDS = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());

    private TransactionProfilerService() {
    }

    public static void addTxnToProfiler(long threadId) {
        TXN_THREAD_IDS.add(threadId);
    }

    public static void removeTxnFromProfiler(long threadId) {
        TXN_THREAD_IDS.remove(threadId);
    }

    /**
     * A live, thread-safe view of the ids.
     */
    public static Set<Long> getTxnThreadIds() {
        return TXN_THREAD_IDS;
    }
}
