package com.calvodex.apminsight.agent.api;

import com.calvodex.apminsight.agent.sequence.SequenceSpace;

/**
 * User API for the current thread's transaction.
 */
public class CustomTracker {

    private CustomTracker() {
    }

    /**
     * Adds a custom parameter to the current thread's transaction (at most 10 values per key). No
     * transaction needs to be open yet: the value is kept in the thread's sequence space and goes
     * with the transaction that the thread runs next.
     */
    public static void addParameter(String key, String value) {
        SequenceSpace.SEQUENCE_BOOK.get().addCustomParameter(key, value);
    }
}
