package com.calvodex.apminsight.agent.sequence;

/**
 * Per-thread objects handed from one interception to a later one on the same thread, keyed by the
 * identity of an intercepted object. No interception of this agent hands one over yet, so the
 * space holds nothing.
 */
public class HandHoldingSpace {

    public static final ThreadLocal<HandHoldingSpace> SPACE = new ThreadLocal<HandHoldingSpace>() {
        @Override
        protected HandHoldingSpace initialValue() {
            return new HandHoldingSpace();
        }
    };

    private HandHoldingSpace() {
    }

    /**
     * The object kept for key: always null, as nothing is kept.
     */
    public Object getObjectWithID(Object key) {
        return null;
    }

    /**
     * Called when the thread's sequence space closes. With nothing kept there is nothing to
     * release, so the space stays with the thread instead of being rebuilt for every sequence.
     */
    public void close() {
    }
}
